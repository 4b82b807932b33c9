/*
 * Robolectric tests that drive certificate generation end to end against stub servers. provider
 * readies a storage provider and details fills the form data. generate walks from ViewDetails to
 * GenCert and starts the work. afterSpinner and completed wait for it and read the summary dialog,
 * and p12 finds the file named there. The tests then check the certificate's fields and
 * extensions, what the stubs serve, the install menu, the tasks left queued in preferences and
 * finished later from the main screen, and OAuth_Social.sendMessage.
 */
package com.cydalor.youid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cydalor.youid.TestSupport.appDir;
import static com.cydalor.youid.TestSupport.click;
import static com.cydalor.youid.TestSupport.clickItem;
import static com.cydalor.youid.TestSupport.dialog;
import static com.cydalor.youid.TestSupport.entries;
import static com.cydalor.youid.TestSupport.message;
import static com.cydalor.youid.TestSupport.prefs;
import static com.cydalor.youid.TestSupport.served;
import static com.cydalor.youid.TestSupport.signIn;
import static com.cydalor.youid.TestSupport.title;
import static com.cydalor.youid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.security.KeyChain;
import android.widget.EditText;
import android.widget.ListView;

import com.cydalor.youid.stubs.AccountStub;
import com.cydalor.youid.stubs.CertService;
import com.cydalor.youid.stubs.SocialStub;
import com.cydalor.youid.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x500.X500Name;

/** Generation through GenCert and GenRecovery, the install menu, deferred tasks, sendMessage. */
@RunWith(YouIDRunner.class)
public class GenerationTest {
    /**
     * Password for every generated .p12; the tests reload each file with it.
     */
    static final String PWD = "p12 secret";
    /**
     * Subject DN that details() should produce, compared as an X500Name rather than as text.
     */
    static final String SUBJECT = "C=GB,ST=Kent,CN=Alice Example,O=Example Org,E=alice@mail.example";

    /** The storage provider of type t (2-7) made ready as ViewDetails makes it: signed in, directory created, files prepared. */
    static IdP_Prov provider(Activity act, int t) throws Exception {
        // Types above 5 use a user name and password held by AccountStub; the lower types
        // authorise through their social service, and signIn's result replaces idp.social.
        IdP_Prov idp = new IdP_Prov(t, "", "key", "secret");
        idp.dir_name = "card" + t;
        if (t > 5) {
            AccountStub.addAccount("alice", "pw");
            idp.uid = "alice";
            idp.pwd = "pw";
        } else {
            idp.social.Authorize(act, false, 1);
            idp.social = signIn(act, 1);
        }
        // CheckDirExist's result is not checked; CreateDir, PrepareEmptyFiles and
        // CheckDirectAccess must each return 0.
        idp.CheckDirExist(idp.dir_name);
        assertEquals(0, idp.CreateDir(idp.dir_name, true));
        assertEquals(0, idp.PrepareEmptyFiles(act));
        assertEquals(0, idp.CheckDirectAccess(act));
        return idp;
    }

    /** The form's data with idp as its provider and the first WebID ViewDetails gives it. */
    static CertData details(IdP_Prov idp) {
        CertData cd = new CertData();
        cd.Name = "Alice Example";
        cd.Organization = "Example Org";
        cd.Email = "alice@mail.example";
        cd.Country = "GB";
        cd.State = "Kent";
        cd.idp = idp;
        // Providers without a profile file, types 0 and 1 in these tests, get a fixed WebID;
        // otherwise it is the profile URL plus #identity.
        cd.Webid_lst.add(new WebID(idp.prof == null ? "http://alice.example/card#me" : idp.prof.url + "#identity", null, false, true));
        return cd;
    }

    /** ViewDetails with cd (its chooser cancelled), Next, then GenCert with pwd; returns GenCert with its spinner up. */
    static GenCert generate(CertData cd, String pwd) {
        ViewDetails vd = Robolectric.buildActivity(ViewDetails.class, new Intent().putExtra("certData", cd)).setup().get();
        click(dialog(), BUTTON_POSITIVE);
        vd.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call_next));
        // Next records a GenCert start, and that intent is built into a real GenCert.
        GenCert gc = Robolectric.buildActivity(GenCert.class, shadowOf(vd).getNextStartedActivity()).setup().get();
        ((EditText) gc.findViewById(R.id.edPwd)).setText(pwd);
        gc.findViewById(R.id.btnGenerate).performClick();
        // Generation runs behind a ProgressDialog, so callers must wait with afterSpinner before
        // reading results.
        assertTrue(dialog() instanceof ProgressDialog);
        return gc;
    }

    /** The dialog shown when the spinner has gone. */
    static AlertDialog afterSpinner() {
        // The condition holds once a visible dialog that is not the progress one is current.
        waitFor("the end of the spinner", () -> dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    /** Waits out the spinner, checks that the completed tasks include tasks, opens the install menu; returns the list. */
    static String completed(String... tasks) {
        AlertDialog d = afterSpinner();
        // The message is passed as the failure text, so a failed run shows what the app reported.
        assertEquals(message(d), "YouID completed the following tasks", title(d));
        for (String t : tasks)
            assertTrue(message(d), message(d).contains(t));
        // d's message can still be read after OK, which brings up the install menu as the current
        // dialog.
        click(d, BUTTON_POSITIVE);
        return message(d);
    }

    /** The .p12 the completed tasks say was saved. */
    static File p12(String tasks) {
        // (.+) cannot cross a newline, so the name comes from the single line that reports the
        // save.
        Matcher m = Pattern.compile("New Certificate file '(.+)' has been saved").matcher(tasks);
        assertTrue(tasks, m.find());
        return new File(appDir(), m.group(1));
    }

    static String ext(X509Certificate x509, String oid) {
        // getExtensionValue returns the DER OCTET STRING wrapping the extension; unwrapping it
        // gives the IA5String inside.
        return DERIA5String.getInstance(ASN1OctetString.getInstance(x509.getExtensionValue(oid)).getOctets()).getString();
    }

    @Test
    public void selfSignedCardIsPublishedSavedAndOffered() throws Exception {
        // Key 1, hash 2 and type 2, which the asserts below expect as a 1024-bit RSA key,
        // SHA256withRSA and a self-signed card.
        prefs().edit().putString("cert_key", "1").putString("cert_hash", "2").putString("cert_type", "2").commit();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Provider types 2 to 7 each get their own directory, card2 to card7.
        for (int t = 2; t <= 7; t++) {
            IdP_Prov idp = provider(act, t);
            GenCert gc = generate(details(idp), PWD);
            File p12 = p12(completed("in Directory 'card" + t + "' on '" + idp.GetIdP_Name() + "' Succeeded"));
            X509Certificate x509 = CertInfo.loadP12file(p12.getPath(), PWD);
            assertEquals(new X500Name(SUBJECT), X500Name.getInstance(x509.getSubjectX500Principal().getEncoded()));
            // Exactly one SAN, of GeneralName type 6 (URI), holding the profile URL.
            assertEquals(Arrays.asList(Arrays.asList(6, idp.prof.url + "#identity")), new ArrayList<>(x509.getSubjectAlternativeNames()));
            assertEquals(idp.pubkey.url + "#PublicKey", ext(x509, CertInfo.OBJ_KEY_IRI));
            assertEquals(idp.GetId() + "/card" + t, ext(x509, CertInfo.OBJ_PROF_DIR));
            String modulus = ((RSAPublicKey) x509.getPublicKey()).getModulus().toString(16);
            // Four bits per hex digit: 256 digits for a 1024-bit modulus, whose top bit is set.
            assertEquals(1024, modulus.length() * 4);
            assertEquals("SHA256withRSA", x509.getSigAlgName());
            // -1 means the certificate is not a CA.
            assertEquals(-1, x509.getBasicConstraints());
            // Bits 0, 2, 3 and 4: digitalSignature, keyEncipherment, dataEncipherment and
            // keyAgreement; the extended usage OID is e-mail protection.
            assertArrayEquals(new boolean[] { true, false, true, true, true, false, false, false, false }, x509.getKeyUsage());
            assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.4"), x509.getExtendedKeyUsage());
            // Each published document must contain the new modulus, so each of them was written
            // with the new key.
            for (IdP_File f : new IdP_File[] { idp.prof, idp.cert, idp.pubkey, idp.jsonld, idp.jsonld_cert, idp.jsonld_pkey,
                    idp.rdfa, idp.rdfa_cert, idp.rdfa_pkey, idp.card })
                assertTrue(f.url, new String(served(f.url)).contains(modulus));

            AlertDialog menu = dialog();
            assertEquals("Self Signed Digital Identity Card", title(menu));
            List<String> want = new ArrayList<String>(Arrays.asList("Install Digital Identity Card & Private Key", "Verify WebID"));
            // Type 3 offers no View Generated Profile Document entry.
            if (t != 3)
                want.add("View Generated Profile Document");
            assertEquals(want, entries(menu));
            clickItem(menu, 0);
            Intent in = shadowOf(gc).getNextStartedActivity();
            // The install entry sends the saved .p12 bytes unchanged, named after the card holder.
            assertArrayEquals(Files.readAllBytes(p12.toPath()), in.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
            assertEquals("Alice Example", in.getStringExtra(KeyChain.EXTRA_NAME));
            clickItem(menu, 1);
            assertEquals("http://demo.example/ods/webid_demo.html", shadowOf(gc).getNextStartedActivity().getDataString());
            if (t != 3) {
                clickItem(menu, 2);
                assertEquals(idp.card.url, shadowOf(gc).getNextStartedActivity().getDataString());
            }
        }
    }

    @Test
    public void noneAndSparqlSaveTheCardAndOfferIt() throws Exception {
        ((AtomicInteger) ReflectionHelpers.getStaticField(CertService.class, "serial")).set(1233);
        for (int t = 0; t <= 1; t++) {
            generate(details(new IdP_Prov(t, "", null, null)), PWD);
            File p12 = p12(completed("Deferred post of Identity Claims '"));
            X509Certificate x509 = CertInfo.loadP12file(p12.getPath(), PWD);
            assertEquals("http://alice.example/card#me", new ArrayList<>(x509.getSubjectAlternativeNames()).get(0).get(1));
            // Only type 1 carries a key IRI extension, built from the stub's certgen path and the
            // certificate's serial.
            assertEquals(t == 0, x509.getExtensionValue(CertInfo.OBJ_KEY_IRI) == null);
            if (t == 1)
                assertEquals("http://id.example/certgen/key/" + x509.getSerialNumber(), ext(x509, CertInfo.OBJ_KEY_IRI));
            // Without a provider directory, the menu offers only install and verify.
            assertEquals(Arrays.asList("Install Digital Identity Card & Private Key", "Verify WebID"), entries(dialog()));
        }
        // cert_issued 1 switches to a CA-issued card: the stub signs it, and the CA certificate is
        // saved beside the .p12.
        prefs().edit().putString("cert_issued", "1").commit();
        generate(details(new IdP_Prov(0, "", null, null)), PWD);
        File p12 = p12(completed("has been received From Identity Provider", "CA Certificate file '"));
        X509Certificate x509 = CertInfo.loadP12file(p12.getPath(), PWD), ca = CertService.caCert();
        assertEquals(ca.getSubjectX500Principal(), x509.getIssuerX500Principal());
        x509.verify(ca.getPublicKey());
        // The CA file's name is the .p12 name with "_ca.crt" in place of ".p12".
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(new File(appDir(), p12.getName().replace(".p12", "_ca.crt")).toPath()));
        assertEquals("Install Signer Digital Identity Card file", entries(dialog()).get(0));
    }

    @Test
    public void emptyPasswordGeneratesNothingAndKeepsTheTask() throws Exception {
        generate(details(new IdP_Prov(0, "", null, null)), "");
        // An empty password stops at key generation: no folder is made and the stored task stays
        // at STATE_QUEUED.
        assertEquals("Couldn't generate Public & Private Keys", message(afterSpinner()));
        assertFalse(appDir().exists());
        assertEquals(CertQueueItem.STATE_QUEUED, CertQueueItem.LoadFromPref(prefs()).state);
    }

    @Test
    public void caSignedCardHasTheRequestSignedAndItsSignerSaved() throws Exception {
        // cert_hash 4 is expected to yield SHA512withRSA below.
        prefs().edit().putString("cert_issued", "1").putString("cert_hash", "4").commit();
        IdP_Prov idp = provider(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        GenCert gc = generate(details(idp), PWD);
        File p12 = p12(completed("has been received From Identity Provider", "CA Certificate file '"));
        X509Certificate x509 = CertInfo.loadP12file(p12.getPath(), PWD), ca = CertService.caCert();
        x509.verify(ca.getPublicKey());
        assertEquals("SHA512withRSA", x509.getSigAlgName());
        assertEquals(new X500Name(SUBJECT), X500Name.getInstance(x509.getSubjectX500Principal().getEncoded()));
        assertEquals(idp.prof.url + "#identity", new ArrayList<>(x509.getSubjectAlternativeNames()).get(0).get(1));
        String crt = p12.getName().replace(".p12", "_ca.crt");
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(new File(appDir(), crt).toPath()));

        AlertDialog menu = dialog();
        assertEquals("CA Signed Digital Identity Card", title(menu));
        assertEquals("Install Signer Digital Identity Card file", entries(menu).get(0));
        clickItem(menu, 0);
        Intent in = shadowOf(gc).getNextStartedActivity();
        // The signer entry installs the CA certificate, named after the _ca file without its .crt.
        assertArrayEquals(ca.getEncoded(), in.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        assertEquals(crt.replace(".crt", ""), in.getStringExtra(KeyChain.EXTRA_NAME));
    }

    @Test
    public void deferredTaskSignsInAgainKeepsItsProgressAndIsFinishedFromTheMainScreen() throws Exception {
        IdP_Prov idp = provider(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        // Removing the stub's token forces a second sign-in during generation, and a plain file
        // where the app folder belongs makes saving fail.
        StubServer.tokens.remove(idp.social.accessTokenKey);
        File dir = appDir();
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        GenCert gc = generate(details(idp), PWD);
        signIn(gc, 256);
        AlertDialog d = afterSpinner();
        assertTrue(message(d), message(d).startsWith("Could not write Identity Info Exchange File to "));
        // The stored state keeps bits 2 and 4 beside STATE_QUEUED, so recovery can tell which
        // steps are done.
        assertEquals(CertQueueItem.STATE_QUEUED | 2 | 4, CertQueueItem.LoadFromPref(prefs()).state);

        // With the blocking file gone, a new MainActivity offers to finish the deferred tasks.
        assertTrue(dir.delete());
        Robolectric.buildActivity(MainActivity.class).setup();
        d = dialog();
        assertTrue(message(d).startsWith("Do you want to finish Defered Tasks"));
        click(d, BUTTON_POSITIVE);
        String tasks = completed();
        // Recovery does not publish the profile again, saves the card and then clears the queued
        // item from preferences.
        assertFalse(tasks, tasks.contains("Public Profile Document"));
        assertNotNull(CertInfo.loadP12file(p12(tasks).getPath(), PWD));
        assertNull(CertQueueItem.LoadFromPref(prefs()));
    }

    @Test
    public void refusingAccountLeavesTheCaTaskQueuedUntilFinishDeferredTasks() throws Exception {
        prefs().edit().putString("cert_issued", "1").commit();
        IdP_Prov idp = provider(Robolectric.buildActivity(Activity.class).setup().get(), 6);
        // Changing the stored password makes the provider refuse the account, so the CA request
        // fails and stays queued.
        AccountStub.addAccount("alice", "changed");
        generate(details(idp), PWD);
        assertEquals("Couldn't receive Certificate Signer Name. Will be Retried Later.", message(afterSpinner()));
        assertEquals(CertQueueItem.STATE_QUEUED, CertQueueItem.LoadFromPref(prefs()).state);

        AccountStub.addAccount("alice", "pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The startup prompt is declined; entry 4 of the main list then finishes the deferred
        // tasks.
        click(dialog(), BUTTON_NEGATIVE);
        shadowOf((ListView) main.findViewById(R.id.listMain)).performItemClick(4);
        completed("has been received From Identity Provider", "on 'MyOpenLink (WebDAV)' Succeeded");
        assertEquals(4, entries(dialog()).size());
    }

    @Test
    public void queuedStateBitsTellWhatIsLeft() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing stored, nothing needs publishing.
        assertFalse(new GenRecovery(act).existNeedPublishItems());
        CertInfo ci = new CertInfo();
        ci.cdata = details(new IdP_Prov(0, "", null, null));
        CertQueueItem item = new CertQueueItem(ci);
        // state, wait_purchase, then existNeedPublishItems and existsWaitItems
        int[][] cases = { { CertQueueItem.STATE_QUEUED, 0, 1, 0 }, { 1 | 2 | 4, 0, 1, 0 }, { 1 | 2 | 0x10, 0, 1, 0 },
                { 1 | 4 | 0x10, 0, 1, 0 }, { 1 | 2 | 4 | 0x10, 0, 0, 0 }, { 1, 1, 0, 1 } };
        // Each case stores the item and builds a fresh GenRecovery, which reads it from
        // preferences. In these cases publishing is still needed unless bits 2, 4 and 0x10 are all
        // set, and wait_purchase 1 counts as waiting.
        for (int[] c : cases) {
            item.state = c[0];
            item.wait_purchase = c[1];
            item.StoreToPref(prefs());
            GenRecovery gr = new GenRecovery(act);
            assertEquals(c[2] == 1, gr.existNeedPublishItems());
            assertEquals(c[3] == 1, gr.existsWaitItems());
        }
    }

    @Test
    public void sendMessagePostsAsWrittenAndIsRefusedWithoutAUser() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Providers 9 to 11 each sign in and post; a request token is fetched first only where
        // IsNeedRequestToken asks for one.
        for (int p = 9; p <= 11; p++) {
            OAuth_Social s = new OAuth_Social("key", SocialStub.consumerSecret, p);
            if (s.IsNeedRequestToken())
                assertEquals(0, s.RequestToken());
            s.Authorize(act, false, 1);
            s = signIn(act, 1);
            assertTrue(s.CanSendMessage());
            // Non-ASCII letters and "&" must reach the stub unchanged.
            assertEquals(0, s.sendMessage("Grüße aus Köln from " + s.name + " & co"));
            assertEquals("Grüße aus Köln from " + s.name + " & co", SocialStub.posts.get(SocialStub.posts.size() - 1));
            // A token the stub does not know makes sendMessage return -1.
            s.accessTokenKey = "lapsed";
            assertEquals(-1, s.sendMessage("refused"));
        }
        // With only a request token and no sign-in, sending is refused; the last assert shows no
        // "refused" message was ever posted.
        OAuth_Social noUser = new OAuth_Social("key", SocialStub.consumerSecret, 9);
        assertEquals(0, noUser.RequestToken());
        assertEquals(-1, noUser.sendMessage("refused"));
        assertFalse(SocialStub.posts.contains("refused"));
    }
}
