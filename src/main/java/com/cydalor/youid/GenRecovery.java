/*
 * Finishes a queued digital identity card that was left part-done. It loads one queue entry from
 * the default preferences, then a background thread runs publicItem, which generates keys, sends a
 * signing request, posts profile data through the provider object and saves certificate files.
 * Each finished step is recorded as a bit in the entry's state. Results reach the UI thread
 * through the shared fields errorMsg and completedTask. On full success the entry and its stored
 * password are deleted and a menu offers to install the card. Runs must start through publicData
 * or publicData_start, which create completedTask before publicItem adds to it.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenRecovery {
    /**
     * Success messages collected by publicItem and its helpers during one run; recreated on the
     * worker thread before each run and read on the UI thread by publicData_end to build the
     * summary.
     */
    ArrayList<String> completedTask;
    /**
     * The single queue entry handled by this object, loaded once in the constructor; when nothing
     * was stored it is null and both exists checks return false.
     */
    CertQueueItem certQueueItem = null;
    CertQueueItem cur_item = null;
    /**
     * Progress dialog shown while the worker runs; created and dismissed only inside runOnUiThread
     * blocks, and reset to null after dismissal so that publicData_end and call_SignInSocial never
     * dismiss it twice.
     */
    ProgressDialog spinner = null;
    /**
     * Last failure text; cleared at the start of each run, set by the worker when a step fails,
     * and shown by publicData_end. A later failure overwrites an earlier one.
     */
    String errorMsg = null;

    Activity act;
    SharedPreferences sPref;
    /**
     * Private preferences holding the certificate password under the key read by genCert_exec and
     * updateCertItem and deleted by remove_CertItem.
     */
    SharedPreferences privPref;

    // alert items
    final String ATTR_NAME_TEXT = "text";
    /**
     * Keys of each popup entry map: createItem writes them, the SimpleAdapter binds the text key
     * to the row view, and the click handler reads the id key.
     */
    final String ATTR_NAME_ID = "id";

    public GenRecovery(Activity act) {
        this.act = act;
        sPref = PreferenceManager.getDefaultSharedPreferences(act);
        privPref = act.getSharedPreferences("youid", Context.MODE_PRIVATE);

        certQueueItem = CertQueueItem.LoadFromPref(sPref);
    }

    /**
     * True only when an entry is queued and it is flagged as waiting for a purchase (wait_purchase
     * == 1).
     */
    public boolean existsWaitItems() {
        if (certQueueItem != null)
        {
            return ((certQueueItem != null) && (certQueueItem.wait_purchase == 1));
        }
        return false;
    }

    /**
     * True when an entry is queued, is not waiting for a purchase, and at least one of state bits
     * 1, 2, 4 or 0x10 is still clear. Example: state 0x07 has bit 0x10 clear, so the result is
     * true; state 0x17 gives false.
     */
    public boolean existNeedPublishItems() {
        boolean ret = false;
        if (certQueueItem != null)
        {
            if (certQueueItem.wait_purchase != 1)
            {
                if ((certQueueItem.state & 1) == 0)
                    ret = true;
                else if ((certQueueItem.state & 2) == 0)
                    ret = true;
                else if ((certQueueItem.state & 4) == 0)
                    ret = true;
                else if ((certQueueItem.state & 0x10) == 0)
                    ret = true;
            }
        }

        return ret;
    }

    /**
     * Deletes the queued entry from the default preferences and the certificate password from the
     * private preferences; publicData_end calls it only when a run returned 1.
     */
    void remove_CertItem() {
        certQueueItem.RemoveFromPref(sPref);
        SharedPreferences.Editor ed;

        ed = privPref.edit();
        ed.remove("com.cydalor.YouID");
        ed.commit();
    }

    /**
     * With showAlertYN true the run starts only if the user presses the positive button; any other
     * button does nothing.
     */
    public void publicData(boolean showAlertYN) {
        if (showAlertYN)
            Helpers.Utils.showAlertYesNo(act, "Warning",
                    "Do you want to finish Defered Tasks and to send Public Claims Awaiting Re-Posting to Public Profile Document Now?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                publicData_start();

                            }
                        }
                    });
        else
            publicData_start();
    }

    /**
     * The spinner is created on the UI thread, while the network and file work runs on a new
     * thread so that it does not block the UI thread.
     */
    void publicData_start() {
        act.runOnUiThread(new Runnable() {
            public void run() {
                spinner = Helpers.Utils.showSpinner(act, "Please wait...",
                        "Finishing Tasks and Saving Pending Certificates Data to Public Profile Documents");
                new Thread(new Runnable() {
                    public void run() {

                        // completedTask must exist before publicItem runs, because its steps add
                        // messages to it without a null check.
                        completedTask = new ArrayList<String>();
                        int done;

                        errorMsg = null;
                        CertQueueItem item = certQueueItem;

                        // checkNonGenerated is true here, so a missing serial number, missing keys
                        // and a missing CA signature are all produced before posting.
                        done = publicItem(item, true);
                        publicData_end(item, done);
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on the UI thread after the worker ends; the parameter hides the field of the same name.
     * done is 1 for full success, 0 for a failed or unfinished step, and -1 when the provider ping
     * failed and publicItem handed off to call_SignInSocial.
     */
    void publicData_end(CertQueueItem cur_item, final int done) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (spinner != null) {
                    spinner.dismiss();
                    spinner = null;
                }

                // Results 0 and -1 keep the entry queued for a later run; on the -1 path
                // publicItem sets no errorMsg, so nothing is shown here.
                if ((done == 0) || (done == -1)) {
                    if (errorMsg != null) {
                        Helpers.Utils.showAlert(act, "Error", errorMsg);
                    }
                } else if (done == 1) {
                    // The queue entry is removed on success even when errorMsg is set. In that
                    // case the message is shown instead of the install list.
                    remove_CertItem();
                    if (errorMsg == null) {
                        // Example: with two finished steps the dialog body is a newline followed
                        // by two lines, each starting with a check mark and followed by a blank
                        // line. Pressing the dialog's positive button opens the install menu.
                        if (completedTask.size() > 0) {
                            StringBuilder msg = new StringBuilder(1024);
                            msg.append("\n");
                            for (String s : completedTask) {
                                msg.append("\u2713 ");
                                msg.append(s);
                                msg.append("\n\n");
                            }

                            DialogInterface.OnClickListener list_ClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        dialog.dismiss();
                                        installItem(cur_item);
                                    }
                                }
                            };
                            Helpers.Utils.showFinalMsg(act,
                                    "YouID completed the following tasks",
                                    msg.toString(), list_ClickListener);
                        } else {
                            // No step was newly completed in this run, so the install menu opens
                            // straight away.
                            installItem(cur_item);
                        }
                    } else
                        Helpers.Utils.showAlert(act, "Error", errorMsg);
                }

            }
        });

    }

    /**
     * Walks the entry through its steps in order and returns 1 only when state bits 4 and 0x10 are
     * both set at the end. A failed step sets errorMsg and returns 0, while earlier progress stays
     * stored so a later run resumes from it. State bits as set here and in the helpers: 1 request
     * prepared, 2 certificate present, 4 profile posted, 0x10 certificate file saved.
     */
    protected int publicItem(CertQueueItem cur_item, boolean checkNonGenerated) {
        int rc = 0;
        int ret = 0;

        try {
            // ret == -1 indicates that the message about is displayed and we do not need to
            // display anything else
            IdP_Prov idp = null;
            // The provider is taken from the certQueueItem field; in the run started by
            // publicData_start the parameter is that same object.
            if ((cur_item.certinfo != null) && (cur_item.certinfo.cdata != null))
                idp = certQueueItem.certinfo.cdata.idp;

            // For provider types above 1, a non-zero Ping result stops the run: the entry is
            // saved, social sign-in is started, and -1 tells publicData_end to show no error.
            if ((idp != null) && (idp.idp_type > 1)) {
                rc = idp.Ping();
                if (rc != 0) {
                    cur_item.StoreToPref(sPref);
                    call_SignInSocial(cur_item);
                    return -1;
                }
            }

            // An entry with state 0 skips every step, so the result stays 0.
            if (cur_item.state != 0) {
                if (checkNonGenerated)
                {
                    // When cert_issued is non-zero and the provider type is above 1, the CA
                    // certificate file is prepared first. Its URL, with "#this" appended, is then
                    // stored before any keys are made.
                    if ((idp != null) && (idp.idp_type > 1) && (cur_item.cert_issued != 0)) {
                        rc = idp.PrepareEmptyCACertFile(cur_item.certinfo.ca_fname);
                        if (rc < 0) {
                            errorMsg = "Couldn't receive Certificate Signer Name. Will be Retried Later.";
                            return ret;
                        }
                        cur_item.certinfo.ca_cert_url = idp.ca_cert.url + "#this";
                        cur_item.StoreToPref(sPref);
                    }

                    // A cid of -1 means no serial number yet. With no provider or a type 1
                    // provider, a negative key aborts the run. Other types store whatever
                    // getCertGenKey returned, and a remaining -1 then blocks only the CA request
                    // below.
                    if (cur_item.cid == -1) {
                        if ((idp == null) || (idp.idp_type == 1)) {
                            rc = cur_item.certinfo.getCertGenKey(sPref);
                            if (rc < 0) {
                                errorMsg = "Couldn't receive new Certificate Serial Number from ProxyHost. Will be Retried Later.";
                                return ret;
                            }
                            cur_item.cid = rc;
                            cur_item.StoreToPref(sPref);
                        } else {
                            cur_item.cid = cur_item.certinfo.getCertGenKey(sPref);
                            cur_item.StoreToPref(sPref);
                        }
                    }

                    int state = cur_item.state;
                    // Keys are generated when cert_issued is 1 and bit 1 is clear, or when
                    // cert_issued is 0 or 2 and bit 2 is clear. Example: cert_issued 2 with state
                    // 0x01 has bit 2 clear, so generation runs.
                    if ((((state & 1) == 0) && (cur_item.cert_issued == 1))
                            || (((state & 2) == 0)
                            && ((cur_item.cert_issued == 0) || (cur_item.cert_issued == 2)))
                            ) {

                        rc = genCert_exec(cur_item, false);
                        if (rc != 1) {
                            errorMsg = "Couldn't generate Public & Private Keys";
                            // The item stays queued, so the generation is retried on a later run.
                            return ret;
                        }

                        // genCert_exec may have set bit 1 or bit 2, so the local copy is refreshed
                        // before the CA step, and rc (1 here) is cleared for the posting step below.
                        state = cur_item.state;
                        rc = 0;
                    }

                    String req = cur_item.cert_req;

                    // send request to CA
                    if (((state & 1) != 0)
                            && ((state & 2) == 0)
                            && (cur_item.wait_purchase != 1)
                            && ((req != null) && (req.length() > 0))) {
                        // The request goes out only when bit 1 is set, bit 2 is clear, no purchase
                        // is pending and request text exists. receipt is always null, and the
                        // cipher falls back to "sha1".
                        String receipt = null;
                        String cipher = cur_item.cert_cipher;
                        if (cipher == null)
                            cipher = "sha1";
                        if (cur_item.cid == -1) {
                            errorMsg = "Could't request Certificate with bad cid data";
                            return ret;
                        }

                        Map<String, String> retVal = Helpers.SignIn.sendCSR(act, cur_item.cid, cur_item.cert_req, receipt, cipher);
                        // A null reply leaves the state unchanged and sets no errorMsg, so the run
                        // ends with 0 at the bit 2 check and the request is sent again next time.
                        if (retVal != null) {
                            completedTask.add(String.format("New Certificate \"%s\" has been received From Identity Provider", cur_item.certinfo.file_name));

                            // Both reply fields are decoded with Helpers.Utils.decodeStr; ca_data
                            // becomes the CA text and data the issued PEM passed to
                            // updateCertItem.
                            String cadata = Helpers.Utils.decodeStr(retVal.get("ca_data"));
                            String receivedPEM = Helpers.Utils.decodeStr(retVal.get("data"));

                            updateCertItem(cur_item, receivedPEM, cadata);
                            cur_item.StoreToPref(sPref);
                        }
                    }
                    // send request to CA end
                }

                // Without bit 2, or while a purchase is pending, nothing more can be done and 0 is
                // returned.
                if ((cur_item.state & 2) == 0) {
                    ret = 0;
                }
                else if (cur_item.wait_purchase == 1) {
                    ret = 0;
                } else {
                    // The profile post happens once: bit 4 is set only after UpdateFilesData
                    // returns 0, or at once when the provider is null or of type 0 or 1, where
                    // nothing is posted here.
                    if ((cur_item.state & 4) == 0) {
                        if ((idp != null) && (idp.idp_type > 1)) {
                            rc = idp.UpdateFilesData();
                            if (rc != 0) {
                                errorMsg = String
                                        .format("Writing\n '%s' to public profile document failed, it will be retried again later",
                                                cur_item.certinfo.file_name);
                                return ret;
                            }

                            completedTask
                                    .add(String
                                            .format("Deferred post of Identity Claims to Public Profile Document in Directory '%s' on '%s' Succeeded",
                                                    idp.dir_name, idp.GetIdP_Name()));
                        } else {
                            // rc is 0 here after the steps above, so this branch posts nothing
                            // itself.
                            if (rc != 0) {
                                errorMsg = String
                                        .format("Writing\n '%s' to public profile document failed, it will be retried again later",
                                                cur_item.certinfo.file_name);
                                return ret;
                            }

                            completedTask.add(String.format(
                                    "Deferred post of Identity Claims '%s' to Public Profile Document Succeeded",
                                    cur_item.certinfo.file_name));
                        }
                        // Bit 4 is set and stored before the file save, so a failed save later
                        // does not repost the profile.
                        cur_item.state |= 4;
                        cur_item.StoreToPref(sPref);
                    }

                    // The PKCS#12 file is written on every run that reaches this point, even if
                    // bit 0x10 is already set; a null path leaves bit 0x10 clear and the result 0.
                    cur_item.certinfo.cert_file_path = CertInfo.saveCertData(act,
                            cur_item.certinfo.p12_file_data, cur_item.certinfo.file_name
                                    + ".p12");
                    if (cur_item.certinfo.cert_file_path == null) {
                        ret = 0;
                    } else {
                        // Example: state 0x07 becomes 0x17 here, and since bit 4 is also set the
                        // method returns 1.
                        cur_item.state |= 0x10;
                        completedTask.add(String.format(
                                "New Certificate file '%s.p12' has been saved",
                                cur_item.certinfo.file_name));

                        // The CA file is saved only when CA text exists; the result depends only
                        // on bits 4 and 0x10, so the CA save does not change it.
                        if ((cur_item.certinfo.ca_cert_data != null)
                                && (cur_item.certinfo.ca_cert_data.length() > 0)) {
                            cur_item.certinfo.ca_file_path = CertInfo.saveCACert(act,
                                    cur_item.certinfo.ca_cert_data_der, cur_item.certinfo.ca_fname
                                            + ".crt");
                            completedTask.add(String.format(
                                    "CA Certificate file '%s' has been saved",
                                    cur_item.certinfo.ca_fname));
                        }

                        if (((cur_item.state & 4) != 0)
                                && ((cur_item.state & 0x10) != 0))
                            ret = 1;
                        else
                            ret = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including from network calls, ends the run with 0 and its text as
            // errorMsg; progress already stored is kept.
            errorMsg = "Exception:" + e.toString();
            ret = 0;
        }

        return ret;
    }

    // builds one entry of the popup list
    HashMap<String, Object> createItem(String text, int id) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(ATTR_NAME_TEXT, text);
        m.put(ATTR_NAME_ID, id);
        return m;
    }

    /**
     * Shows the menu offered after a finished card. Entries are added conditionally, so list
     * positions and ids differ: without CA text, position 0 holds id 2.
     */
    void installItem(final CertQueueItem cert_item) {
        // create collection for SimpleAdapter
        final ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

        if (cert_item.certinfo.ca_cert_data != null)
            list_data.add(createItem("Install Signer Digital Identity Card file", 1));

        list_data.add(createItem("Install Digital Identity Card & Private Key", 2));
        list_data.add(createItem("Verify WebID", 3));

        // The profile view entry appears only for a provider type above 1 other than 3.
        if ((cert_item.certinfo.cdata.idp != null)
                && (cert_item.certinfo.cdata.idp.idp_type > 1)
                && (cert_item.certinfo.cdata.idp.idp_type != 3))
            list_data.add(createItem("View Generated Profile Document", 4));

        DialogInterface.OnClickListener list_ClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView lv = alertDialog.getListView();

                // In a list dialog, which is the row position for a tap and BUTTON_POSITIVE, a
                // negative constant, for the Continue button, so the two cannot be confused.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                } else {
                    // The stored id, not the position, selects the action, because rows may be
                    // missing.
                    Number id_number = (Number) list_data.get(which).get(ATTR_NAME_ID);
                    String packageName = "com.android.browser";
                    String className = "com.android.browser.BrowserActivity";
                    switch (id_number.intValue()) {
                        case 1:
                            // KeyChain.createInstallIntent opens the system installer. Case 1
                            // passes the DER CA certificate with its file name, and case 2 passes
                            // the PKCS#12 bytes named with cdata.Name.
                            Intent ca_install_intent = KeyChain.createInstallIntent();
                            ca_install_intent.putExtra(KeyChain.EXTRA_NAME, cert_item.certinfo.ca_fname);
                            ca_install_intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert_item.certinfo.ca_cert_data_der);
                            act.startActivity(ca_install_intent);
                            break;

                        case 2:
                            Intent p12_install_intent = KeyChain.createInstallIntent();
                            p12_install_intent.putExtra(KeyChain.EXTRA_PKCS12, cert_item.certinfo.p12_file_data);
                            p12_install_intent.putExtra(KeyChain.EXTRA_NAME, cert_item.certinfo.cdata.Name);
                            act.startActivity(p12_install_intent);
                            break;

                        case 3:
                            // verify WebId
                            Intent resolveIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://demo.example/ods/webid_demo.html"));
                            // The stock browser activity is tried first; if startActivity throws,
                            // for example because that activity is absent, a plain ACTION_VIEW
                            // intent lets the system choose a viewer.
                            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            resolveIntent.setClassName(packageName, className);
                            try {
                                act.startActivity(resolveIntent);
                            } catch (Exception e) {
                                Intent in = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://demo.example/ods/webid_demo.html"));
                                act.startActivity(in);
                            }
                            break;

                        case 4:
                            // Opens the provider's card URL with the same browser-first fallback
                            // as case 3.
                            Intent viewWebIdIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(cert_item.certinfo.cdata.idp.card.url));
                            viewWebIdIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            viewWebIdIntent.setClassName(packageName, className);
                            try {
                                act.startActivity(viewWebIdIntent);
                            } catch (Exception e) {
                                Intent in = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(cert_item.certinfo.cdata.idp.card.url));
                                act.startActivity(in);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        String from[] = { ATTR_NAME_TEXT };
        int to[] = { R.id.tvText };

        // SimpleAdapter copies each map's text value into the tvText view of a menu_list_item row.
        SimpleAdapter sAdapter = new SimpleAdapter(act, list_data, R.layout.menu_list_item, from, to);
        String title;
        // The title follows cdata.Issued: 0 gives the self-signed wording, any other value gives
        // the CA-signed wording.
        if (cert_item.certinfo.cdata.Issued == 0)
            title = "Self Signed Digital Identity Card";
        else
            title = "CA Signed Digital Identity Card";

        Helpers.Utils.showPopupList(act, title,"Continue", sAdapter, list_ClickListener);

    }

    /**
     * Generates the key pair for an entry. It returns 1 on success and -1 when the password or
     * certinfo is missing or SetCertData fails. Any other genCertificate result is returned
     * unchanged.
     */
    int genCert_exec(CertQueueItem cur_item, boolean use_spinner) {
        int fret = -1; // no certificate found
        String pwd = privPref.getString("com.cydalor.YouID", "");
        if (pwd.length() == 0) {
            errorMsg = "Couldn't found password for certificate";
            fret = -1;
        } else if (cur_item.certinfo == null) {
            errorMsg = "Could not found details for Generation";
            fret = -1;
        } else {
            fret = cur_item.certinfo.genCertificate();
            // With cdata.Issued 1, only a signing request is prepared here (bit 1), and publicItem
            // later sends it. Otherwise the certificate is complete (bit 2) and is packaged and
            // published at once.
            if (fret == 1) {
                // the certificate have been generated correctly
                if (cur_item.certinfo.cdata.Issued == 1) {
                    cur_item.state |= 1;
                    cur_item.cert_req = cur_item.certinfo.getReqTextPEM();
                } else {
                    cur_item.state |= 2;
                    // Format 0 with the stored password gives the PKCS#12 bytes installed later;
                    // format 2 with an empty password gives the DER bytes handed to the provider.
                    cur_item.certinfo.p12_file_data = cur_item.certinfo.saveCert2Data(0, pwd);
                    byte[] der_data = cur_item.certinfo.saveCert2Data(2, "");
                    String der_fname;

                    if ((cur_item.certinfo.cdata.Email != null) && (cur_item.certinfo.cdata.Email.length() > 0))
                        der_fname = cur_item.certinfo.cdata.Email;
                    else
                        der_fname = cur_item.certinfo.cdata.Name;
                    // The DER file name is the email, or else the name, with spaces turned into
                    // underscores; for example "My Card" becomes "My_Card".
                    der_fname = der_fname.replaceAll(" ", "_");
                    int ret;
                    ret = cur_item.certinfo.cdata.idp.SetCertData(der_fname, der_data, cur_item.certinfo.ca_cert_data);

                    // Higher provider types also receive the PKCS#12 data and profile documents in
                    // N3, card and vCard, RDFa and JSON-LD forms. All of these are built from the
                    // same certificate, CA URL and anonymity preference.
                    if ((ret == 0) && (cur_item.certinfo.cdata.idp.idp_type <= 1)) {
                        // None and SPARQL have no profile files to fill
                        cur_item.StoreToPref(sPref);
                    } else if (ret == 0) {
                        // cert is generated and saved to remote file;

                        boolean cert_anonym = sPref.getBoolean("cert_anonym", false);
                        // store_cert_to defaults to 2 and is passed to SetP12Data together with
                        // the file name and bytes taken from the certQueueItem field.
                        int store_to = Helpers.Utils.getPrefInt(sPref, "store_cert_to", 2);
                        cur_item.certinfo.cdata.idp.SetP12Data(store_to,
                                certQueueItem.certinfo.file_name,
                                certQueueItem.certinfo.p12_file_data);

                        String prof = CertInfo.getProfileTextN3(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        String cert_data[] = CertInfo.getCertTextN3(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        cur_item.certinfo.cdata.idp.SetFilesData(prof, cert_data[0], cert_data[1]);

                        String card_data = CertInfo.getPersonCard(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        String vcard_data = CertInfo.get_vCard(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        cur_item.certinfo.cdata.idp.SetCardData(card_data, vcard_data);

                        String rdfa = CertInfo.getProfileRDFa(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        String cert_rdfa_data[] = CertInfo.getCertTextRDFA(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        cur_item.certinfo.cdata.idp.SetRDFAData(rdfa, cert_rdfa_data[0], cert_rdfa_data[1]);

                        String jsonld = CertInfo.getProfileJSON_LDIsland(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        String cert_jsonld_data[] = CertInfo.getCertTextJSONLD(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
                        cur_item.certinfo.cdata.idp.SetJSONData(jsonld, cert_jsonld_data[0], cert_jsonld_data[1]);

                        cur_item.StoreToPref(sPref);
                    } else {
                        // A non-zero SetCertData result turns the return value into -1, so
                        // publicItem reports that key generation failed.
                        fret = -1;
                    }
                }

            }
        }

        return fret;
    }

    /**
     * Applies a CA reply to the entry: it stores the CA text, parses the issued PEM into
     * cdata.x509, rebuilds the PKCS#12 data with the stored password and sets bit 2. For provider
     * types above 1 it then publishes the same documents as genCert_exec. A publish failure only
     * sets errorMsg, and bit 2 stays set.
     */
    void updateCertItem(CertQueueItem cur_item, String receivedPEM, String cadata) {

        int rc;
        String pwd = privPref.getString("com.cydalor.YouID", "");

        cur_item.certinfo.ca_cert_data = cadata;
        cur_item.certinfo.cdata.x509 = CertInfo.loadPEMdata(receivedPEM);
        cur_item.certinfo.p12_file_data = cur_item.certinfo.saveCert2Data(0, pwd);

        // CA text that fails to parse is ignored, leaving ca_cert_data_der as it was.
        try {
            X509Certificate
                    ca = CertInfo.loadPEMdata(cur_item.certinfo.ca_cert_data);
            cur_item.certinfo.ca_cert_data_der = ca.getEncoded();
        } catch (Exception e) {

        }

        // The entry is stored before bit 2 is set, and stored again with the bit on the paths that
        // succeed below.
        cur_item.StoreToPref(sPref);

        cur_item.state |= 2;
        // The PKCS#12 bytes are built again after bit 2 is set, from the same certificate and
        // password as above.
        cur_item.certinfo.p12_file_data = cur_item.certinfo.saveCert2Data(0, pwd);
        if (cur_item.certinfo.cdata.idp.idp_type <= 1) {
            // None and SPARQL have no storage and no profile files to fill
            cur_item.StoreToPref(sPref);
            return;
        }
        byte[] der_data = cur_item.certinfo.saveCert2Data(2, "");
        String der_fname;
        
        if ((cur_item.certinfo.cdata.Email != null) && (cur_item.certinfo.cdata.Email.length() > 0))
            der_fname = cur_item.certinfo.cdata.Email;
        else
            der_fname = cur_item.certinfo.cdata.Name;
        der_fname = der_fname.replaceAll(" ", "_");

        // Uses the same naming rule and publishing sequence as genCert_exec.
        rc = cur_item.certinfo.cdata.idp.SetCertData(der_fname, der_data, cur_item.certinfo.ca_cert_data);

        if (rc == 0) {
            // cert is saved correctly


            boolean cert_anonym = sPref.getBoolean("cert_anonym", false);
            int store_to = Helpers.Utils.getPrefInt(sPref, "store_cert_to", 2);
            cur_item.certinfo.cdata.idp.SetP12Data(store_to, certQueueItem.certinfo.file_name,
                    certQueueItem.certinfo.p12_file_data);

            String prof = CertInfo.getProfileTextN3(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            String cert_data[] = CertInfo.getCertTextN3(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            cur_item.certinfo.cdata.idp.SetFilesData(prof, cert_data[0], cert_data[1]);

            String card_data = CertInfo.getPersonCard(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            String vcard_data = CertInfo.get_vCard(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            cur_item.certinfo.cdata.idp.SetCardData(card_data, vcard_data);

            String rdfa = CertInfo.getProfileRDFa(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            String cert_rdfa_data[] = CertInfo.getCertTextRDFA(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            cur_item.certinfo.cdata.idp.SetRDFAData(rdfa, cert_rdfa_data[0], cert_rdfa_data[1]);

            String jsonld = CertInfo.getProfileJSON_LDIsland(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            String cert_jsonld_data[] = CertInfo.getCertTextJSONLD(act, cur_item.certinfo.cdata.x509, cur_item.certinfo.ca_cert_url, cur_item.certinfo.cdata.idp, cert_anonym);
            cur_item.certinfo.cdata.idp.SetJSONData(jsonld, cert_jsonld_data[0], cert_jsonld_data[1]);

            cur_item.StoreToPref(sPref);
        } else {
            errorMsg = "Couldn't save public key for certificate. Try again later";
        }

    }

    /**
     * Restarts sign-in with the provider's social service after a failed ping. It returns silently
     * when there is no provider or social object, so publicItem's -1 then comes with no message.
     * The spinner is closed on the UI thread, while the token and authorize calls run on another
     * thread and report failures with showAlertThr.
     */
    private void call_SignInSocial(CertQueueItem item) {
        final IdP_Prov idp = item.certinfo.cdata.idp;
        if (idp == null)
            return;

        if (idp.social == null)
            return;

        act.runOnUiThread(new Runnable() {
            public void run() {
                if (spinner != null)
                {
                    spinner.dismiss();
                    spinner = null;
                }

                new Thread(new Runnable() {
                    public void run() {
                        int rc;

                        // A token is requested only when the service says it needs one; a non-zero
                        // result stops before Authorize.
                        if (idp.social.IsNeedRequestToken()) {
                            rc = idp.social.RequestToken();
                            if (rc != 0)
                            {
                                Helpers.Utils.showAlertThr(act, "Error", "Couldn't connect to Social service");
                                return;
                            }
                        }

                        // Authorize receives the activity and MainActivity.REQ_RESIGNIN; any
                        // non-zero result is shown as an unsupported service.
                        rc = idp.social.Authorize(act, false, MainActivity.REQ_RESIGNIN);
                        if (rc != 0) {
                            Helpers.Utils.showAlertThr(act, "Error", "Not supported Social service");
                        }
                    }
                }).start();
            }

        });
    }

}
