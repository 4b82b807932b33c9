/*
 * Drives the new-identity flow end to end under Robolectric. MainActivity's chooser and a
 * simulated sign-in lead to the ViewDetails form, where validation, WebID editing, the storage
 * provider chooser and the directory prompt are exercised. Helpers build each stage from the
 * intent the previous activity queued, then click through the latest AlertDialog with TestSupport.
 * Private state such as cdata is read by reflection to check what the form holds. Storage and
 * account services answer from the stubs, and created files are compared byte for byte with what
 * their links serve.
 */
package com.cydalor.youid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cydalor.youid.TestSupport.click;
import static com.cydalor.youid.TestSupport.clickItem;
import static com.cydalor.youid.TestSupport.dialog;
import static com.cydalor.youid.TestSupport.idle;
import static com.cydalor.youid.TestSupport.message;
import static com.cydalor.youid.TestSupport.nextDialog;
import static com.cydalor.youid.TestSupport.served;
import static com.cydalor.youid.TestSupport.signIn;
import static com.cydalor.youid.TestSupport.title;
import static com.cydalor.youid.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalor.youid.Helpers.Utils;
import com.cydalor.youid.stubs.AccountStub;
import com.cydalor.youid.stubs.StorageStub;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** A new identity from MainActivity through sign-in, the form and its storage provider. */
@RunWith(YouIDRunner.class)
public class NewIdentityTest {
    /**
     * A WebID the tests type in by hand, distinct from the ones sign-in produces.
     */
    static final String WEBID = "http://alice.example/card#me";
    // e-mail and WebID of the account of each service in MainActivity's list (null: registered for the e-mail)
    static final String[][] ACCOUNTS = { { "", "http://twitter.com/testuser#this" },
            { "user@facebook.example", "http://graph.facebook.com/testuser#this" },
            { "", "http://www.linkedin.com/in/testuser#this" }, { "user@live.example", null },
            { "user@google.example", null }, { "user@amazon.example", null }, { "user@dropbox.example", null },
            { "", "http://instagram.com/testuser#this" }, { "user@box.example", null } };
    // the storage chooser's entries
    static final String[] PROVIDERS = { "Dropbox", "OneDrive", "Google Drive", "Box.", "MyOpenLink (Briefcase)",
            "MyOpenLink (WebDAV)", "MyOpenLink (SPARQL)", "None" };

    /**
     * Mounting external storage first means MainActivity sees a usable app folder when it is
     * created.
     */
    static MainActivity main() {
        TestSupport.appDir();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** "New Identity Card" with the service at position i of the list (9: no sign-in); returns the form. */
    static ViewDetails newIdentity(int i) throws Exception {
        MainActivity main = main();
        // Entry 0 of the main list is "New Identity Card".
        shadowOf((ListView) main.findViewById(R.id.listMain)).performItemClick(0);
        idle();
        // The dialog now showing is the service chooser, where positions 0 to 8 match the rows of
        // ACCOUNTS.
        clickItem(dialog(), i);
        if (i < 9)
            signIn(main, 1);
        // The form is built from the intent MainActivity queued, so it receives the signed-in
        // service's data.
        return Robolectric.buildActivity(ViewDetails.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String text(Object v) {
        return ((TextView) v).getText().toString();
    }

    static String webid(ViewDetails vd, int row) {
        return (String) ((ListView) vd.findViewById(R.id.listWebID)).getAdapter().getItem(row);
    }

    static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /** Opens the chooser from the provider button and picks entry p. */
    static void choose(ViewDetails vd, int p) {
        // Asserting the entry text before clicking makes a change in chooser order fail here,
        // instead of silently picking another provider.
        vd.findViewById(R.id.btn_IDP).performClick();
        idle();
        assertEquals(PROVIDERS[p], TestSupport.entries(dialog()).get(p));
        clickItem(dialog(), p);
    }

    /** Enters name in the directory prompt and returns the dialog that answers it. */
    static AlertDialog enterDir(String name) {
        // After the provider is set up, the form asks for a folder name, and the answer dialog
        // appears only after the background work posts back.
        AlertDialog prompt = dialog();
        assertEquals("Directory name for ID Card files", title(prompt));
        type(prompt.getWindow().getDecorView(), R.id.editText, name);
        click(prompt, BUTTON_POSITIVE);
        return nextDialog(prompt);
    }

    static AlertDialog login(String user, String pwd) {
        // The login dialog has user and password fields; the returned dialog reports the outcome.
        AlertDialog d = dialog();
        type(d.getWindow().getDecorView(), R.id.edUID, user);
        type(d.getWindow().getDecorView(), R.id.edPWD, pwd);
        click(d, BUTTON_POSITIVE);
        return nextDialog(d);
    }
    /** Checks the success of the provider at chooser entry p: first WebID, button, and the files its links serve. */
    static IdP_Prov assertCreated(ViewDetails vd, AlertDialog d, int p) {
        assertEquals("Success", title(d));
        // cdata is private to ViewDetails, so it is read by reflection.
        IdP_Prov idp = ((CertData) ReflectionHelpers.getField(vd, "cdata")).idp;
        // After creation the first WebID is the profile document's URL with "#identity" appended.
        assertEquals(idp.prof.url + "#identity", webid(vd, 0));
        assertEquals(PROVIDERS[p], text(vd.findViewById(R.id.btn_IDP)));
        return idp;
    }

    @Test
    public void signInFillsTheFormForEachService() throws Exception {
        for (int i = 0; i < 9; i++) {
            ViewDetails vd = newIdentity(i);
            String email = ACCOUNTS[i][0], webid = ACCOUNTS[i][1];
            assertEquals("Test User", text(vd.findViewById(R.id.edName)));
            assertEquals(email, text(vd.findViewById(R.id.edEmail)));
            assertEquals(webid != null ? webid : "http://id.example/people/" + Utils.sha1(email) + "#this", webid(vd, 0));
            CertData cd = (CertData) ReflectionHelpers.getField(vd, "cdata");
            // The organisation field shows the full name of the service that was signed in to.
            assertEquals(cd.pdp.social.getSrvFullName(), text(vd.findViewById(R.id.edOrg)));
        }
    }

    @Test
    public void formChecksThenGenCertGetsItsData() throws Exception {
        // Enabling MyOpenLink adds its three entries to the storage chooser, so entry 6 is
        // "MyOpenLink (SPARQL)" and entry 7 is "None".
        TestSupport.prefs().edit().putBoolean("use_idp_myopenlink", true).commit();
        ViewDetails vd = newIdentity(9);
        // Without sign-in the WebID list holds a single "<Empty>" placeholder row.
        assertEquals(1, ((ListView) vd.findViewById(R.id.listWebID)).getAdapter().getCount());
        assertEquals("<Empty>", webid(vd, 0));
        // The form opens the storage chooser by itself when it starts.
        clickItem(dialog(), 6);
        assertEquals("MyOpenLink (SPARQL)", text(vd.findViewById(R.id.btn_IDP)));
        choose(vd, 7);
        assertEquals("None", text(vd.findViewById(R.id.btn_IDP)));
        // Each row gives name, country and e-mail plus the expected error. Fixing one field at a
        // time shows the checks run in order: name, two-letter country, e-mail format, then WebID.
        String[][] forms = { { "", "", "", "Name field can't be empty" },
                { "Alice", "U", "", "Country must contain only two letters like US, AF ..." },
                { "Alice", "US", "alice@mail", "Wrong E-Mail format" },
                { "Alice", "US", "alice@mail-host.example", "Personal URI field can't be empty" } };
        for (String[] f : forms) {
            type(vd.getWindow().getDecorView(), R.id.edName, f[0]);
            type(vd.getWindow().getDecorView(), R.id.edContry, f[1]);
            type(vd.getWindow().getDecorView(), R.id.edEmail, f[2]);
            // The "next" menu item runs the validation and shows the first failure as a dialog
            // message.
            vd.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call_next));
            assertEquals(f[3], message(dialog()));
        }
        // Clicking the placeholder row opens the WebID edit dialog, and confirming replaces
        // "<Empty>" with the typed WebID.
        shadowOf((ListView) vd.findViewById(R.id.listWebID)).performItemClick(0);
        idle();
        type(dialog().getWindow().getDecorView(), R.id.ed_webid, WEBID);
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(WEBID, webid(vd, 0));
        vd.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call_next));
        Intent in = shadowOf(vd).getNextStartedActivity();
        assertEquals(GenCert.class.getName(), in.getComponent().getClassName());
        CertData cd = (CertData) in.getSerializableExtra("certData");
        // With the "None" provider selected, idp_type is 0 in the data handed to GenCert.
        assertEquals("Alice US alice@mail-host.example " + WEBID + " 0",
                cd.Name + " " + cd.Country + " " + cd.Email + " " + cd.Webid_lst.get(0).uri + " " + cd.idp.idp_type);
    }

    @Test
    public void webIdEditFollowsTheProxySetting() throws Exception {
        // These two preferences make the proxy checkbox and the delete button appear in the WebID
        // dialog.
        TestSupport.prefs().edit().putBoolean("cert_use_prx", true).putBoolean("cert_use_nwebid", true).commit();
        ViewDetails vd = newIdentity(1);
        shadowOf((ListView) vd.findViewById(R.id.listWebID)).performItemClick(0);
        idle();
        AlertDialog d = dialog();
        CheckBox box = (CheckBox) d.findViewById(R.id.chk_proxy);
        View prx = d.findViewById(R.id.ed_proxy_webid);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.bt_delete).getVisibility());
        // The proxy field stays hidden until the box is checked.
        assertEquals(View.INVISIBLE, prx.getVisibility());
        type(d.getWindow().getDecorView(), R.id.ed_webid, WEBID);
        box.setChecked(true);
        assertEquals(View.VISIBLE, prx.getVisibility());
        // Checking the box fills the proxy field with WebID.getProxyIRI of the typed WebID.
        assertEquals(WebID.getProxyIRI(WEBID), text(prx));
        // Typing "urn:alice" unchecks the box and hides the proxy field again.
        type(d.getWindow().getDecorView(), R.id.ed_webid, "urn:alice");
        assertFalse(box.isChecked());
        assertEquals(View.INVISIBLE, prx.getVisibility());
        type(d.getWindow().getDecorView(), R.id.ed_webid, WEBID);
        box.setChecked(true);
        click(d, BUTTON_POSITIVE);
        assertEquals(WEBID, webid(vd, 0));
        // The form keeps the proxy choice on the WebID entry, not only the URI.
        assertTrue(((CertData) ReflectionHelpers.getField(vd, "cdata")).Webid_lst.get(0).use_proxy);
        // A second WebID is added as row 1 and then removed through the delete button of its edit
        // dialog.
        vd.findViewById(R.id.btn_addWebID).performClick();
        idle();
        type(dialog().getWindow().getDecorView(), R.id.ed_webid, WEBID + "2");
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(WEBID + "2", webid(vd, 1));
        ListView list = (ListView) vd.findViewById(R.id.listWebID);
        shadowOf(list).performItemClick(1);
        idle();
        dialog().findViewById(R.id.bt_delete).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void oauthProvidersGetTheCardFolder() throws Exception {
        // Chooser entries 0 to 3 are Dropbox, OneDrive, Google Drive and Box. Each one needs an
        // OAuth sign-in, started with request code 1, before the folder prompt.
        for (int p = 0; p < 4; p++) {
            ViewDetails vd = newIdentity(9);
            clickItem(dialog(), p);
            signIn(vd, 1);
            IdP_Prov idp = assertCreated(vd, enterDir("card" + p), p);
            // Dropbox stores the card folder at the root, while the other three put it under
            // "YouID/", for example "YouID/card2/".
            String dir = (p == 0 ? "" : "YouID/") + "card" + p + "/";
            // The stub's stored bytes must equal what the file's public link returns over HTTP.
            assertArrayEquals(StorageStub.file(idp.GetId(), dir + "style.css"), served(idp.style.url));
            assertArrayEquals(StorageStub.file(idp.GetId(), dir + "index.html"), served(idp.card.url));
        }
    }

    @Test
    public void accountProvidersCheckThePassword() throws Exception {
        // Entries 4 and 5 (MyOpenLink Briefcase and WebDAV) log in against this stub account
        // instead of OAuth.
        AccountStub.addAccount("alice", "secret");
        for (int p = 4; p < 6; p++) {
            ViewDetails vd = newIdentity(9);
            clickItem(dialog(), p);
            // A wrong password ends in "Authentication failed", so the provider is chosen again
            // before logging in correctly.
            assertEquals("Authentication failed", message(login("alice", "wrong")));
            choose(vd, p);
            login("alice", "secret");
            IdP_Prov idp = assertCreated(vd, enterDir("card" + p), p);
            // Both account providers put the card under the user's public DAV folder.
            String dir = "DAV/home/alice/Public/YouID/card" + p + "/";
            assertArrayEquals(AccountStub.file(dir + "style.css"), served(idp.style.url));
            assertArrayEquals(AccountStub.file(dir + "index.html"), served(idp.card.url));
            // Calling CreateDir with true on the folder just created returns 0.
            assertEquals(0, idp.CreateDir(idp.dir_name, true));
        }
    }

    @Test
    public void dropboxSignInIsReusedAnExistingFolderIsAskedAboutAndNoneGivesBackTheWebID() throws Exception {
        TestSupport.prefs().edit().putBoolean("use_idp_myopenlink", true).commit();
        // Position 6 signs in to Dropbox, and that sign-in is reused, so the Dropbox storage goes
        // straight to the folder prompt.
        ViewDetails vd = newIdentity(6);
        assertCreated(vd, enterDir("reused"), 0);
        choose(vd, 0);
        AlertDialog d = enterDir("reused");
        // Choosing Dropbox again starts no new sign-in activity.
        assertNull(shadowOf(vd).getNextStartedActivity());
        assertEquals("Directory reused is existed already. Overwrite?", message(d));
        // Declining the overwrite question returns to the folder prompt. Entering the same name
        // and accepting overwrites and reports success.
        click(d, BUTTON_NEGATIVE);
        d = enterDir("reused");
        click(d, BUTTON_POSITIVE);
        IdP_Prov idp = assertCreated(vd, nextDialog(d), 0);
        assertArrayEquals(StorageStub.file("dropbox", "reused/style.css"), served(idp.style.url));
        // Switching to "None" replaces the Dropbox profile WebID with the one built from the
        // signed-in e-mail. That WebID is also what GenCert receives.
        choose(vd, 7);
        type(vd.getWindow().getDecorView(), R.id.edContry, "GB");
        vd.onOptionsItemSelected(new RoboMenuItem(R.id.menu_call_next));
        CertData cd = (CertData) shadowOf(vd).getNextStartedActivity().getSerializableExtra("certData");
        assertEquals("http://id.example/people/" + Utils.sha1("user@dropbox.example") + "#this", webid(vd, 0));
        assertEquals(webid(vd, 0), cd.Webid_lst.get(0).uri);
    }

    @Test
    public void renewalFillsTheFormAndGoesToItsProvider() throws Exception {
        // A saved card is built directly: a certificate is generated and written as alice.p12,
        // protected with "secret".
        MainActivity main = main();
        CertInfo ci = new CertInfo();
        ci.cdata = new CertData();
        ci.cdata.Name = "Alice Example";
        ci.cdata.Email = "alice@mail.example";
        ci.cdata.Country = "GB";
        ci.cdata.Webid_lst.add(new WebID(WEBID, null, false, false));
        ci.cdata.idp = new IdP_Prov(2, "Dropbox", null, null);
        ci.cdata.idp.dir_name = "alice_card";
        ci.cdata.idp.pubkey = new IdP_File("alice_card/key.ttl", "text/turtle");
        ci.cdata.idp.pubkey.url = "https://dl.dropboxusercontent.com/s/k/key.ttl";
        ci.cdata.KeyType = 1;
        ci.setCertType(1);
        ci.certgen_key = 7;
        // genCertificate returns 1 on success, which the later save depends on.
        assertEquals(1, ci.genCertificate());
        CertInfo.saveCertData(main, ci.saveCert2Data(0, "secret"), "alice.p12");
        for (String pwd : new String[] { "wrong", "secret" }) {
            // Entry 1 of the main list opens the saved cards; picking the first one asks for its
            // password.
            shadowOf((ListView) main.findViewById(R.id.listMain)).performItemClick(1);
            idle();
            clickItem(dialog(), 0);
            type(dialog().getWindow().getDecorView(), R.id.editText, pwd);
            click(dialog(), BUTTON_POSITIVE);
            if (pwd.equals("wrong"))
                assertEquals("Wrong password, or the file is not an Identity Card.", message(dialog()));
        }
        ViewDetails vd = Robolectric.buildActivity(ViewDetails.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Alice Example alice@mail.example GB " + WEBID, text(vd.findViewById(R.id.edName)) + " "
                + text(vd.findViewById(R.id.edEmail)) + " " + text(vd.findViewById(R.id.edContry)) + " " + webid(vd, 0));
        // The renewal form asks for the storage password as soon as it opens.
        assertEquals("Enter Password:", title(dialog()));
        assertEquals(15, signIn(vd, 1).sg_provider);
        // After sign-in the folder prompt is pre-filled with the card's saved dir_name.
        assertEquals("alice_card", text(dialog().findViewById(R.id.editText)));
    }
}
