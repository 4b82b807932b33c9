/*
 * The main screen routes each way to a new identity card into ViewDetails. A new card either
 * starts a chosen OAuth sign-in, whose result returns through onActivityResult under REQ_SIGNIN,
 * or goes on without one. A renewal lists the .p12 files in the external YouID folder, checks the
 * password and copies the subject and WebIDs out of the certificate. Every path builds a CertData,
 * sets cert_anonym from the preferences in showDetails and passes it as the "certData" extra. On a
 * fresh start, and from its own menu row, GenRecovery runs any queued task; resumeQueued feeds a
 * renewed sign-in back into that task.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cydalor.youid.Helpers.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: new identity card (with or without a social sign-in), renewal from a saved
 * .p12, the certificate files, the settings and the deferred tasks.
 */
public class MainActivity extends Activity {
    public static final String LOG_TAG = "YouID";

    /**
     * Request codes separate the results in onActivityResult. REQ_RESIGNIN is also checked by
     * GenCert, so both screens can resume the queued task.
     */
    static final int REQ_SIGNIN = 1;
    // GenRecovery's provider sign-in for a deferred task
    static final int REQ_RESIGNIN = 256;

    /**
     * The row order is the position used by the switch in onItemClick; reordering the list means
     * changing the cases too.
     */
    final String[] menu_items = { "New Identity Card", "Renew Identity Card", "Certificate Files", "Settings",
            "Finish Deferred Tasks" };

    // the services OAuth_Social knows, by sg_provider; 0 is no sign-in
    final String[] social_names = { "Twitter", "Facebook", "LinkedIn", "Microsoft Live", "Google", "Amazon",
            "Dropbox", "Instagram", "Box", "No sign-in" };
    /**
     * Parallel to social_names by index, so a row position picks both the label and the provider
     * id. Id 0 means no sign-in, and id 17 is handled by call_SignIn's default branch.
     */
    final int[] social_ids = { 9, 10, 11, 12, 13, 14, 15, 16, 17, 0 };

    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The default preferences are also where CertQueueItem keeps the queued task.
        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        ListView lv = (ListView) findViewById(R.id.listMain);
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_list_item, R.id.tvText, menu_items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                    choose_social();
                    break;
                case 1:
                    choose_renew();
                    break;
                case 2:
                    startActivity(new Intent(MainActivity.this, FileViewer.class));
                    break;
                case 3:
                    startActivity(new Intent(MainActivity.this, Settings.class));
                    break;
                case 4:
                    GenRecovery gr = new GenRecovery(MainActivity.this);
                    // The startup check in onCreate passes true, while this explicit request
                    // passes false.
                    if (gr.existNeedPublishItems())
                        gr.publicData(false);
                    else
                        Utils.showAlert(MainActivity.this, "There are no deferred tasks.", null);
                    break;
                }
            }
        });

        // Skipped when the activity is recreated, for example after a rotation, so a pending task
        // is not started again each time.
        if (savedInstanceState == null) {
            GenRecovery gr = new GenRecovery(this);
            if (gr.existNeedPublishItems())
                gr.publicData(true);
        }
    }

    void choose_social() {
        Utils.showPopupList(this, "Sign in for the new Identity Card with", "Cancel",
                new ArrayAdapter<String>(this, R.layout.menu_list_item, R.id.tvText, social_names),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button arrives as BUTTON_POSITIVE (-1), so any negative which
                        // means no choice.
                        if (which < 0)
                            return;
                        if (social_ids[which] == 0) {
                            CertData cdata = new CertData();
                            // Without a sign-in the storage provider gets id 0 and an empty name,
                            // and pdp stays null.
                            cdata.idp = new IdP_Prov(0, "", null, null);
                            showDetails(cdata);
                        } else
                            call_SignIn(social_ids[which]);
                    }
                });
    }

    void call_SignIn(int prov) {
        final OAuth_Social social;
        // Maps the provider id to that service's credentials; any id not listed, including 17,
        // takes the default branch.
        switch (prov) {
        case 9:
            social = new OAuth_Social("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET", prov);
            break;
        case 10:
            social = new OAuth_Social("YOUR_FACEBOOK_APP_ID", "YOUR_FACEBOOK_APP_SECRET", prov);
            break;
        case 11:
            social = new OAuth_Social("YOUR_LINKEDIN_CLIENT_ID", "YOUR_LINKEDIN_CLIENT_SECRET", prov);
            break;
        case 12:
            social = new OAuth_Social("YOUR_ONEDRIVE_CLIENT_ID", "YOUR_ONEDRIVE_CLIENT_SECRET", prov);
            break;
        case 13:
            social = new OAuth_Social("YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET", prov);
            break;
        case 14:
            social = new OAuth_Social("YOUR_AMAZON_CLIENT_ID", "YOUR_AMAZON_CLIENT_SECRET", prov);
            break;
        case 15:
            social = new OAuth_Social("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET", prov);
            break;
        case 16:
            social = new OAuth_Social("YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", prov);
            break;
        default:
            social = new OAuth_Social("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", prov);
            break;
        }

        // When no request token is needed, authorization starts straight away on the UI thread.
        if (!social.IsNeedRequestToken()) {
            social.Authorize(this, true, REQ_SIGNIN);
            return;
        }
        // the request token is fetched from the network, so off the UI thread
        new Thread(new Runnable() {
            public void run() {
                // A non-zero result is a failure, reported through showAlertThr because this runs
                // on the worker thread. Authorize starts an activity, so it is posted back to the
                // UI thread.
                if (social.RequestToken() != 0) {
                    Utils.showAlertThr(MainActivity.this, "Error", "Couldn't connect to Social service");
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        social.Authorize(MainActivity.this, true, REQ_SIGNIN);
                    }
                });
            }
        }).start();
    }

    void choose_renew() {
        // list returns null when the folder is missing or unreadable, which the check below treats
        // like an empty folder. The .p12 suffix is matched regardless of case.
        final File dir = new File(Environment.getExternalStorageDirectory(), "YouID");
        final String[] files = dir.list(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.toLowerCase().endsWith(".p12");
            }
        });
        if (files == null || files.length == 0) {
            Utils.showAlert(this, "No Identity Card (.p12) files found.", null);
            return;
        }
        // The sorted array is both shown and indexed, so which maps straight to the chosen file.
        Arrays.sort(files);
        Utils.showPopupList(this, "Identity Card to renew", "Cancel",
                new ArrayAdapter<String>(this, R.layout.menu_list_item, R.id.tvText, files),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0)
                            ask_renew_pwd(new File(dir, files[which]).getPath());
                    }
                });
    }

    void ask_renew_pwd(final String fpath) {
        Utils.showPromptPwd(this, "Enter Password:", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE)
                    return;
                // showPromptPwd does not return its view, so the password is read from the
                // dialog's window by id.
                EditText fld = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.editText);
                // Null covers both a wrong password and a file without a usable certificate, so a
                // single message is shown for both.
                X509Certificate x509 = CertInfo.loadP12file(fpath, fld.getText().toString());
                if (x509 == null)
                    Utils.showAlert(MainActivity.this, "Error", "Wrong password, or the file is not an Identity Card.");
                else
                    renew(x509);
            }
        });
    }

    void renew(X509Certificate x509) {
        Map<String, String> vals = CertInfo.collectCertData(this, x509);
        if (vals == null)
            return;
        CertData cdata = new CertData();
        cdata.Name = vals.get("subj_name");
        cdata.Organization = vals.get("subj_org");
        cdata.Email = vals.get("subj_email");
        cdata.Country = vals.get("subj_country");
        cdata.State = vals.get("subj_state");
        // Each WebID found in the old certificate is carried over with both flags false.
        for (String uri : CertInfo.collectCertWebID(x509))
            cdata.Webid_lst.add(new WebID(uri, null, false, false));
        // prof_dir and isRenew mark the card as a renewal of this existing profile location. The
        // renewal then proceeds like an unsigned new card, with an id-0 provider.
        cdata.prof_dir = vals.get("cert_prof_dir");
        cdata.isRenew = true;
        cdata.idp = new IdP_Prov(0, "", null, null);
        showDetails(cdata);
    }

    void showDetails(CertData cdata) {
        // The setting is read each time details are shown, so every path uses its value at that
        // moment, defaulting to false.
        cdata.cert_anonym = sPref.getBoolean("cert_anonym", false);
        Intent intent = new Intent(this, ViewDetails.class);
        intent.putExtra("certData", cdata);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored, including a cancelled
        // re-sign-in, which leaves the queued task untouched.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQ_RESIGNIN) {
            resumeQueued(this, data);
            return;
        }
        if (requestCode != REQ_SIGNIN)
            return;

        // The sign-in activity returns the session object and the account details as serializable
        // extras.
        OAuth_Social social = (OAuth_Social) data.getSerializableExtra("social_srv");
        @SuppressWarnings("unchecked")
        HashMap<String, String> details = (HashMap<String, String>) data.getSerializableExtra("acc_details");
        if (social == null || details == null) {
            Utils.showAlert(this, "Error", "Could not SigIn.");
            return;
        }
        CertData cdata = new CertData();
        cdata.Name = details.get("name");
        cdata.Email = details.get("email");
        cdata.AccEmail = details.get("acc_email");
        String webid = details.get("webid");
        if (webid != null)
            cdata.Webid_lst.add(new WebID(webid, null, false, false));
        // pdp keeps the signed-in session. idp is named after the same service and records the
        // returned WebID, which may be null, as pdp_url and the e-mail as pdp_mail.
        cdata.pdp = new IdP_Prov(social, social.name);
        cdata.pdp.social = social;
        cdata.idp = new IdP_Prov(0, social.name, null, null);
        cdata.idp.pdp_url = webid;
        cdata.idp.pdp_mail = cdata.Email;
        showDetails(cdata);
    }

    /**
     * The provider sign-in GenRecovery asked for (REQ_RESIGNIN): the queued task takes the new
     * session and is run again.
     */
    static void resumeQueued(Activity act, Intent data) {
        // Static so that GenCert, which can also start the re-sign-in, can share it. It fails with
        // an error if either the returned session or the queued task is missing.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
        OAuth_Social social = (OAuth_Social) data.getSerializableExtra("social_srv");
        CertQueueItem item = CertQueueItem.LoadFromPref(pref);
        if (social == null || item == null) {
            Utils.showAlert(act, "Error", "Could not SigIn.");
            return;
        }
        item.certinfo.cdata.idp.social = social;
        // The new session is stored back before the task is run again, so the preference copy of
        // the queued task carries it.
        item.StoreToPref(pref);
        new GenRecovery(act).publicData(false);
    }
}
