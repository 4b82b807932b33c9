/*
 * Robolectric tests of FileViewer, the file screen opened from the main list. Each test calls
 * open, which generates one certificate through CertInfo, saves it as .p12, .pem and .crt next to
 * a notes.txt, and opens the viewer through start. The helpers then drive the list, each file's
 * action menu and the password prompts through TestSupport, and read what the next started
 * activity shows. The tests cover listing and sorting, deletion, renaming, sending by e-mail,
 * KeyChain installation and every view format.
 */
package com.cydalor.youid;

import static com.cydalor.youid.TestSupport.click;
import static com.cydalor.youid.TestSupport.clickItem;
import static com.cydalor.youid.TestSupport.dialog;
import static com.cydalor.youid.TestSupport.entries;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

@RunWith(YouIDRunner.class)
public class FileViewerTest {
    /**
     * Two WebIDs, so the Subject Alternative Name check can require both of them, in the order
     * they were added.
     */
    static final String WEBID = "https://files.example/YouID/profile.ttl#identity";
    static final String WEBID2 = "http://id.example/people/alice#this";

    File dir;
    X509Certificate x509;

    /**
     * Makes card.p12 (password "secret"), card.pem and card.crt of one certificate and notes.txt in
     * the app's folder, and opens FileViewer from the main screen's entry.
     */
    FileViewer open() throws Exception {
        dir = TestSupport.appDir();
        // A set-up MainActivity supplies the context for saving and the list whose entry opens
        // FileViewer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CertInfo ci = new CertInfo();
        ci.cdata = new CertData();
        ci.cdata.Name = "Alice Example";
        ci.cdata.Organization = "Example Org";
        ci.cdata.Email = "alice@mail.example";
        ci.cdata.Country = "GB";
        ci.cdata.Webid_lst.add(new WebID(WEBID, null, false, false));
        ci.cdata.Webid_lst.add(new WebID(WEBID2, null, false, false));
        ci.cdata.KeyType = 1;
        ci.cdata.HashType = 2;
        ci.setCertType(1);
        ci.certgen_key = 7;
        // genCertificate returns 1 on success and leaves the new certificate in cdata.x509, which
        // the tests compare against.
        assertEquals(1, ci.genCertificate());
        x509 = ci.cdata.x509;
        // Format codes for saveCert2Data: 0 with a password for the .p12, 3 for the .pem and 2 for
        // the .crt; only the .p12 is protected by "secret".
        CertInfo.saveCertData(main, ci.saveCert2Data(0, "secret"), "card.p12");
        CertInfo.saveCertData(main, ci.saveCert2Data(3, null), "card.pem");
        CertInfo.saveCertData(main, ci.saveCert2Data(2, null), "card.crt");
        // notes.txt is not a certificate file, and the listing test expects it to be left out.
        CertInfo.saveCertData(main, "text".getBytes(), "notes.txt");
        return start(main);
    }

    FileViewer start(MainActivity main) {
        // Position 2 of the main list starts FileViewer; the recorded intent is then built into a
        // real, fully set-up activity.
        shadowOf((ListView) main.findViewById(R.id.listMain)).performItemClick(2);
        FileViewer fv = Robolectric.buildActivity(FileViewer.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        TestSupport.idle();
        return fv;
    }

    /** The names the file list shows. */
    static List<String> names(FileViewer fv) {
        ListView lv = (ListView) fv.findViewById(R.id.listView);
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < lv.getCount(); i++)
            l.add(((Map<?, ?>) lv.getItemAtPosition(i)).get("text").toString());
        return l;
    }

    static AlertDialog menu(FileViewer fv, String fname) {
        shadowOf((ListView) fv.findViewById(R.id.listView)).performItemClick(names(fv).indexOf(fname));
        TestSupport.idle();
        // Every file click must open the "Choose action" dialog before its entries are read.
        assertEquals("Choose action", shadowOf(dialog()).getTitle().toString());
        return dialog();
    }

    /** Opens the menu of file fname and picks entry; returns the dialog shown last. */
    static AlertDialog menu(FileViewer fv, String fname, String entry) {
        AlertDialog m = menu(fv, fname);
        // Entries are matched by their displayed label, and a missing one fails with the labels
        // that were offered.
        int i = entries(m).indexOf(entry);
        assertTrue(entry + " in " + entries(m), i >= 0);
        clickItem(m, i);
        // After the click, the current dialog is whatever the action opened, such as a
        // confirmation or a password prompt.
        return dialog();
    }

    /** Enters text into the prompt and presses OK. */
    static void enter(AlertDialog prompt, String text) {
        ((EditText) prompt.findViewById(R.id.editText)).setText(text);
        // Rename and password prompts both keep their text field under the id editText.
        click(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    /** Starts the activity FileViewer started, as class cls, and returns what its tvData shows. */
    static String shown(FileViewer fv, Class<? extends Activity> cls) {
        // getNextStartedActivity removes the recorded intent, so each call checks a fresh start.
        Intent in = shadowOf(fv).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate has already filled tvData.
        Activity a = Robolectric.buildActivity(cls, in).setup().get();
        return ((TextView) a.findViewById(R.id.tvData)).getText().toString();
    }

    @Test
    public void listShowsCertFilesSortedEmptyWithoutFolder() throws Exception {
        FileViewer fv = open();
        // Only certificate files are listed, sorted by name; notes.txt is absent.
        assertEquals(List.of("card.crt", "card.p12", "card.pem"), names(fv));
        // With the folder and its files removed, a fresh main screen and viewer must show an empty
        // list.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, names(start(main)).size());
    }

    @Test
    public void deleteAsksYesDeletesNoKeeps() throws Exception {
        FileViewer fv = open();
        AlertDialog d = menu(fv, "card.pem", "Delete");
        assertEquals("Delete file: card.pem ?", TestSupport.message(d));
        // No keeps the file and the three-entry list; Yes, from a freshly opened menu, deletes it
        // and refreshes the list.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(dir, "card.pem").exists());
        assertEquals(3, names(fv).size());
        click(menu(fv, "card.pem", "Delete"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "card.pem").exists());
        assertEquals(List.of("card.crt", "card.p12"), names(fv));
    }

    @Test
    public void renameKeepsExtension() throws Exception {
        FileViewer fv = open();
        AlertDialog d = menu(fv, "card.pem", "Rename");
        // The prompt offers the name without its extension, and the new name gets .pem back; the
        // list re-sorts with alice.pem first.
        assertEquals("card", ((EditText) d.findViewById(R.id.editText)).getText().toString());
        enter(d, "alice");
        assertTrue(new File(dir, "alice.pem").exists());
        assertEquals(List.of("alice.pem", "card.crt", "card.p12"), names(fv));
    }

    @Test
    public void sendByEmailCarriesFile() throws Exception {
        FileViewer fv = open();
        menu(fv, "card.crt", "Send by Email");
        // The send intent arrives wrapped in a chooser and carries the file as a file Uri in
        // EXTRA_STREAM.
        Intent chooser = shadowOf(fv).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(dir, "card.crt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void installToKeyChainOrToastWhenUnreadable() throws Exception {
        FileViewer fv = open();
        for (String f : new String[] { "card.p12", "card.pem", "card.crt" }) {
            menu(fv, f, "Install to KeyChain");
            Intent in = shadowOf(fv).getNextStartedActivity();
            // The KeyChain intent names the card by its base name. A .p12 goes under "PKCS12", a
            // .pem or .crt under "CERT", each byte for byte as it is on disk.
            assertEquals("card", in.getStringExtra("name"));
            String key = f.endsWith(".p12") ? "PKCS12" : "CERT";
            assertArrayEquals(Files.readAllBytes(new File(dir, f).toPath()), in.getByteArrayExtra(key));
        }
        // Deleting the file after the list was built makes reading fail: a toast appears and no
        // activity starts.
        new File(dir, "card.crt").delete();
        menu(fv, "card.crt", "Install to KeyChain");
        assertEquals("Could not load certificate data", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fv).getNextStartedActivity());
    }

    @Test
    public void viewInTextFormatDumpsCertificate() throws Exception {
        FileViewer fv = open();
        for (String f : new String[] { "card.crt", "card.pem", "card.p12" }) {
            AlertDialog d = menu(fv, f, "View in Text format");
            // Only the .p12 asks for a password before the dump.
            if (f.endsWith(".p12"))
                enter(d, "secret");
            String text = shown(fv, ViewCert.class);
            for (String dn : new String[] { "Issuer", "Subject" })
                assertTrue(text, text.matches("(?s).*" + dn + ": (?=[^\n]*CN=Alice Example)(?=[^\n]*O=Example Org).*"));
            assertTrue(text, text.contains("Public-Key: (1024 bit)"));
            // Both WebIDs appear as URI entries on their own indented lines, in the order they
            // were added.
            assertTrue(text, text.contains("X509v3 Subject Alternative Name: \n                URI:" + WEBID
                    + "\n                URI:" + WEBID2 + "\n"));
        }
    }

    @Test
    public void p12ViewsAfterPassword() throws Exception {
        FileViewer fv = open();
        AlertDialog m = menu(fv, "card.pem");
        // The .pem menu has exactly these five actions; OK closes it before the .p12 menu is
        // opened.
        assertEquals(List.of("Rename", "Send by Email", "Install to KeyChain", "View in Text format", "Delete"),
                entries(m));
        click(m, DialogInterface.BUTTON_POSITIVE);
        AlertDialog d = menu(fv, "card.p12", "View in DigestURI format");
        // A wrong password leaves the same prompt showing and starts nothing.
        enter(d, "wrong");
        assertSame(d, dialog());
        assertNull(shadowOf(fv).getNextStartedActivity());

        enter(menu(fv, "card.p12", "View in DigestURI format"), "secret");
        // peek rather than get leaves the intent for shown() to consume below.
        Intent in = shadowOf(fv).peekNextStartedActivity();
        Activity a = Robolectric.buildActivity(ViewDump2.class, in).setup().get();
        assertEquals("ID Claim: " + CertInfo.getTag(x509),
                ((TextView) a.findViewById(R.id.tvText1)).getText().toString());
        assertTrue(CertInfo.getTag(x509).startsWith("di:sha1;"));
        // The data field holds the certificate as a base64 data URI.
        assertEquals("data:application/x-x509-user-cert;base64,\n" + CertInfo.getTextBase64(x509),
                shown(fv, ViewDump2.class));

        // These four preferences are set before the PEM and document-format entries are picked
        // below.
        TestSupport.prefs().edit().putBoolean("use_out_pem", true).putBoolean("use_out_rdfa", true)
                .putBoolean("use_out_microdata", true).putBoolean("use_out_json", true).commit();
        enter(menu(fv, "card.p12", "View in PEM format"), "secret");
        // The PEM text must parse back to the same certificate.
        assertEquals(x509, CertInfo.loadPEMdata(shown(fv, ViewCert.class)));

        // The first 40 hex digits of the RSA modulus. The RDFa, Microdata and LD+JSON documents
        // must contain them; hCard must carry the single-line base64 certificate instead.
        String mod = ((RSAPublicKey) x509.getPublicKey()).getModulus().toString(16).substring(0, 40);
        for (String fmt : new String[] { "XHTML+RDFa", "HTML+Microdata", "HTML+hCard", "LD+JSON" }) {
            enter(menu(fv, "card.p12", "View in " + fmt + " format"), "secret");
            String doc = shown(fv, ViewDump.class);
            assertTrue(fmt + doc, doc.contains("\"" + WEBID + "\"") && doc.contains("Alice Example"));
            assertTrue(fmt + doc, doc.contains(fmt.equals("HTML+hCard") ? CertInfo.getTextBase64_Line(x509) : mod));
        }

        // A certificate with an EC key, given straight to ViewDump in mode 8, must bring up the
        // "Wrong Algorithm type" dialog.
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name n = new X500Name("CN=EC card");
        X509Certificate ecCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE,
                new Date(), new Date(), n, ec.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(ec.getPrivate())));
        Robolectric.buildActivity(ViewDump.class, new Intent().putExtra("x509", ecCert).putExtra("mode", 8)).setup();
        assertEquals("Wrong Algorithm type", TestSupport.message(dialog()));
    }
}
