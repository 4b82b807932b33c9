/*
 * Lets the user review and edit the identity details carried in a CertData from the intent, pick a
 * storage provider for identity card files, and then start certificate generation. onCreate fills
 * the form and WebID list from that CertData, and startUI, guarded by idpList_displayed so it runs
 * at most once across recreations, resumes a renewal provider, reuses a social login from the
 * profile data, or opens the provider chooser. Each provider path builds a pending IdP_Prov in
 * idp, signs in or checks credentials off the UI thread, asks for a directory, checks and prepares
 * it, and on success commits idp into cdata.idp and rewrites the first WebID. nextAction validates
 * the form and hands cdata to GenCert. Worker threads return their results through runOnUiThread,
 * and the spinner field holds whichever progress dialog is open.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cydalor.youid.Helpers.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewDetails extends Activity {

    /**
     * Default shared preferences, read for flags in onCreate and again in startUI and nextAction.
     */
    SharedPreferences sPref;

    /**
     * From cert_editable_webid; its inverse is passed as the last WebID constructor argument
     * whenever a provider path builds a WebID.
     */
    boolean webid_editable;
    boolean cert_anonym;

    final String ATTR_NAME_TEXT = "text";
    final String ATTR_NAME_IMAGE = "image";
    final String ATTR_NAME_ID = "id";

    /**
     * Display strings for the WebID ListView, kept index-aligned with cdata.Webid_lst; with no
     * WebIDs it holds the single row "<Empty>", so row 0 can exist while cdata.Webid_lst is empty.
     */
    ArrayList<String> webid_data;
    /**
     * Chooser rows built by createItem; a row's index here equals its index in the chooser dialog,
     * because the dialog's SimpleAdapter is built over this same list.
     */
    ArrayList<Map<String, Object>> idp_data;
    ArrayAdapter<String> lv_adapter;

    /**
     * Provider being set up, kept apart from cdata.idp until createFiles_end succeeds; it is set
     * back to null when the directory prompt is cancelled, sign-in fails, or file creation fails
     * or is declined.
     */
    private IdP_Prov idp = null;
    /**
     * When non-null, nextAction copies its type, key, hash and issued settings instead of reading
     * preferences.
     */
    private CertData renew_cert = null;
    private CertData cdata = null;
    /**
     * First WebID of the incoming CertData, kept so call_None and call_MyOpenLink can rebuild row
     * 0 from its URI.
     */
    private WebID def_webid = null;
    /**
     * Directory segment taken from cdata.prof_dir during renewal; the WebDAV, Briefcase and cloud
     * provider paths copy it into idp.dir_name so the directory prompt starts with it.
     */
    private String renew_dir = null;
    /**
     * Set once startUI has run and saved in the instance state, so a recreated activity does not
     * reopen the provider flow.
     */
    private boolean idpList_displayed = false;


    //enabled storage provider flags
    boolean isMyOpenLink_enabled, isDropbox_enabled, isSkyDrive_enabled, isGoogleDrive_enabled, isBox_enabled;

    /**
     * The lists are created here rather than in onCreate so the adapters and listeners set up
     * there find them non-null.
     */
    public ViewDetails(){
        super();
        webid_data = new ArrayList<String>();
        idp_data = new ArrayList<Map<String, Object>>();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate of a recreated instance can skip startUI.
        outState.putBoolean("idpList_displayed", idpList_displayed);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and sets the same value onCreate already read.
        idpList_displayed = savedInstanceState.getBoolean("idpList_displayed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_details);

        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            // action bar may be unavailable
        }

        if (savedInstanceState != null) {
            // Read here as well because startUI is called later in onCreate, before
            // onRestoreInstanceState would run.
            idpList_displayed = savedInstanceState.getBoolean("idpList_displayed", false);
        }

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        webid_editable = sPref.getBoolean("cert_editable_webid", false);
        cert_anonym = sPref.getBoolean("cert_anonym", false);
        // Missing preferences leave the SPARQL MyOpenLink entry off and the four cloud providers
        // on.
        isMyOpenLink_enabled = sPref.getBoolean("use_idp_myopenlink", false);
        isDropbox_enabled = sPref.getBoolean("use_idp_dropbox", true);
        isSkyDrive_enabled = sPref.getBoolean("use_idp_skydrive", true);
        isGoogleDrive_enabled = sPref.getBoolean("use_idp_googledrive", true);
        isBox_enabled = sPref.getBoolean("use_idp_boxnet", true);

        // The ids given here are the ones the switch in ChoiceIdP_call dispatches on, and the
        // order of additions fixes dialog positions, so disabling a provider shifts every later
        // row. With defaults the rows are Dropbox 2, OneDrive 3, Google Drive 4, Box. 5, Briefcase
        // 7, WebDAV 6, None 0, so tapping the fifth row opens the Briefcase login.
        if (isDropbox_enabled)
            idp_data.add(createItem("Dropbox", R.drawable.dropbox, 2));
        if (isSkyDrive_enabled)
            idp_data.add(createItem("OneDrive", R.drawable.skydrive, 3));
        if (isGoogleDrive_enabled)
            idp_data.add(createItem("Google Drive", R.drawable.gdrive, 4));
        if (isBox_enabled)
            idp_data.add(createItem("Box.", R.drawable.box_72x72, 5));


        // Briefcase and WebDAV are added with no preference check; the SPARQL entry depends on
        // use_idp_myopenlink, and None is added last with icon 0.
        idp_data.add(createItem("MyOpenLink (Briefcase)", R.drawable.myopenlink, 7));
        idp_data.add(createItem("MyOpenLink (WebDAV)", R.drawable.myopenlink, 6));
        if (isMyOpenLink_enabled)
            idp_data.add(createItem("MyOpenLink (SPARQL)", R.drawable.myopenlink, 1));
        idp_data.add(createItem("None", 0, 0));

        // Adapter over webid_data; each change to webid_data is followed by notifyDataSetChanged
        // so the list redraws.
        lv_adapter = new ArrayAdapter<String>(ViewDetails.this, R.layout.webid_list_item, R.id.tvText, webid_data);
        ListView lvWebID = (ListView) findViewById(R.id.listWebID);
        lvWebID.setAdapter(lv_adapter);
        lvWebID.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both callbacks close over position, so they act on the row that was tapped.
                WebID_Edit.Listener l = new WebID_Edit.Listener() {
                    @Override
                    public void delete() {
                        // The bounds check covers the "<Empty>" row, which has no matching WebID;
                        // the display row is removed either way, and the placeholder returns once
                        // the list is empty.
                        if(cdata.Webid_lst.size() > position)
                            cdata.Webid_lst.remove(position);
                        webid_data.remove(position);
                        if(webid_data.size() == 0)
                            webid_data.add("<Empty>");
                        lv_adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void ok(boolean use_proxy, String uri) {
                        // Edits the matching WebID in place; if the row has none (the "<Empty>"
                        // row 0), a new WebID is appended, and in both cases the row text becomes
                        // the entered URI.
                        if (cdata.Webid_lst.size() > position) {
                            WebID webid = cdata.Webid_lst.get(position);
                            webid.uri = uri;
                            webid.use_proxy = use_proxy;
                        }
                        else
                            cdata.Webid_lst.add(new WebID(uri, null, use_proxy, false));
                        webid_data.set(position, uri);
                        lv_adapter.notifyDataSetChanged();
                    }
                };
                // With WebIDs present the editor opens on the tapped one; with none the only row
                // is the placeholder and the editor opens blank.
                if(cdata.Webid_lst.size() > 0)
                    WebID_Edit.showEdit(ViewDetails.this, cdata.Webid_lst.get(position), l);
                else
                    WebID_Edit.showEdit(ViewDetails.this, null, l);

                }    
        });
        ImageButton addBtn = (ImageButton) findViewById(R.id.btn_addWebID);
        // Appends a WebID to both lists; the button is visible only when cert_use_nwebid is on
        // (see startUI), and delete does nothing because the entry does not exist yet.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(MainActivity.LOG_TAG, "Add WebID Click");
                WebID_Edit.showEdit(ViewDetails.this, null, new WebID_Edit.Listener() {
                    @Override
                    public void ok(boolean use_proxy, String uri) {
                        // the "<Empty>" row gives way to the first WebID
                        if (cdata.Webid_lst.isEmpty())
                            webid_data.clear();
                        cdata.Webid_lst.add(new WebID(uri, null, use_proxy, false));
                        webid_data.add(uri);
                        lv_adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void delete() {
                    }
                });
            }
        });

        Button idpBtn = (Button) findViewById(R.id.btn_IDP);
        idpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceIdP_call();
            }
        });

        // Without a certData extra no field is filled and startUI never runs, so no provider flow
        // starts.
        cdata = (CertData) getIntent().getSerializableExtra("certData");
        if(cdata != null) {
            EditText txt = (EditText) findViewById(R.id.edName);
            if(cdata.Name != null)
                txt.setText(cdata.Name);
            
            // Organization falls back to the social service's full name when the CertData has none
            // but carries a social login in pdp.
            EditText txt1 = (EditText) findViewById(R.id.edOrg);
            if(cdata.Organization != null)
                txt1.setText(cdata.Organization);
            else {
                //set social profile fullname
                if (cdata.pdp != null && cdata.pdp.social != null)
                    txt1.setText(cdata.pdp.social.getSrvFullName());
            }

            EditText txt2 = (EditText) findViewById(R.id.edContry);
            if(cdata.Country != null)
                txt2.setText(cdata.Country);

            EditText txt3 = (EditText) findViewById(R.id.edState);
            if(cdata.State != null)
                txt3.setText(cdata.State);

            txt1 = (EditText)findViewById(R.id.edEmail);
            if(cdata.Email != null)
                txt1.setText(cdata.Email);

            // Each WebID URI becomes a row; the first is remembered in def_webid for the None and
            // SPARQL provider paths.
            if(cdata.Webid_lst.size() > 0 ) {
                for (WebID w : cdata.Webid_lst)
                    webid_data.add(w.uri);
                //remember 1st WebID as default
               def_webid = cdata.Webid_lst.get(0);
            }
            else {
                webid_data.clear();
                webid_data.add("<Empty>");
            }
            // startUI is called only after the WebID rows exist, because the provider paths
            // rewrite row 0.
            startUI();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch(item.getItemId()) {
            // Next validates and moves on to GenCert; home just closes, since form edits reach
            // cdata only inside nextAction.
            case R.id.menu_call_next: {
                nextAction();
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                rc = super.onOptionsItemSelected(item);
                break;
            }
        }
        return rc;
    }

    private boolean validEmail(String mail) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }


    /**
     * Copies all five form fields into cdata before validating, so they stay in cdata even when
     * validation stops the step.
     */
    private void nextAction() {
        String message = null;
        EditText txt = (EditText) findViewById(R.id.edName);
        cdata.Name = txt.getText().toString();

        EditText txt1 = (EditText) findViewById(R.id.edOrg);
        cdata.Organization = txt1.getText().toString();

        EditText txt2 = (EditText) findViewById(R.id.edEmail);
        cdata.Email = txt2.getText().toString();

        EditText txt3 = (EditText) findViewById(R.id.edContry);
        cdata.Country = txt3.getText().toString();

        EditText txt4 = (EditText) findViewById(R.id.edState);
        cdata.State = txt4.getText().toString();

        //validation code here
        if (cdata.Name == null || cdata.Name.length() < 1)
            message = "Name field can't be empty";
        else {
            // Checks run in order and only the first failure sets message: an empty name, then a
            // country that is neither empty nor exactly two characters, so USA is rejected while
            // US or an empty field passes.
            if (cdata.Country != null && cdata.Country.length() != 0 && cdata.Country.length() != 2)
                message = "Country must contain only two letters like US, AF ...";
            else {
                // An empty e-mail or one containing @ moves on to the WebID check, which fails
                // when the list is empty or holds a single WebID with a null URI; any other e-mail
                // text gets the format message.
                if (cdata.Email == null || cdata.Email.length() == 0 || cdata.Email.contains("@")) {
                    if (cdata.Webid_lst.isEmpty()) {
                        message = "Personal URI field can't be empty";
                    } else {
                        if (cdata.Webid_lst.size() == 1 && cdata.Webid_lst.get(0).uri == null) {
                            message = "Personal URI field can't be empty";
                        }
                    }
                } else
                    message = "Wrong E-Mail format";
            }
        }
        // Runs after the chain and overwrites any earlier message, so a form with no name and
        // e-mail x@y reports the e-mail format, not the empty name.
        if (cdata.Email != null && cdata.Email.length() != 0 && !validEmail(cdata.Email)) {
            message = "Wrong E-Mail format";
        }
        if (message != null) {
            Utils.showAlert(this, message, null);
            return;
        }

        //next activity
        int cert_type;
        // For a new certificate the type, key, hash and issued settings come from preferences with
        // defaults 1, 2, 4 and 0; type 1 drops to 0 when the e-mail field is empty.
        if (renew_cert == null) {
            cert_type = Utils.getPrefInt(sPref, "cert_type", 1);
            if (cert_type == 1 && cdata.Email.length() < 1) {
                //no e-mail given
                cert_type = 0;
            }
            //user specified data
            cdata.KeyType = Utils.getPrefInt(sPref, "cert_key", 2);
            cdata.HashType = Utils.getPrefInt(sPref, "cert_hash", 4);
            cdata.Issued = Utils.getPrefInt(sPref, "cert_issued", 0);
        }
        else {
            //reuse user data
            cert_type = renew_cert.CertType;
            // Renewal copies the earlier certificate's settings so the new one matches it.
            cdata.KeyType = renew_cert.KeyType;
            cdata.HashType = renew_cert.HashType;
            cdata.Issued = renew_cert.Issued;
        }

        cdata.CertType = cert_type;

        // Only type 1 has an empty-e-mail fallback, so a type-2 preference with no e-mail stops
        // here with an alert instead of opening GenCert.
        if (cdata.CertType == 2 && cdata.Email.length() < 1) {
            Utils.showAlert(ViewDetails.this, "Couldn't create S/MIME (email) Identity for empty e-mail address", null);
        }
        else {
            // cdata, with the committed cdata.idp and WebID list, travels to GenCert as the
            // certData extra.
            Intent intent = new Intent(this, GenCert.class);
            intent.putExtra("certData", cdata);
            startActivity(intent);
        }
    }


    /**
     * Orientation is locked before any provider flow starts; the unlockOrientation calls in the
     * completion, failure and cancel branches below release it.
     */
    private void startUI() {
        if (!idpList_displayed) {
            idpList_displayed = true;
            Utils.lockOrientation(ViewDetails.this);

            // INVISIBLE rather than GONE, so the hidden add button keeps its space in the layout.
            boolean multi_webid = sPref.getBoolean("cert_use_nwebid", false);
            ImageButton btn = (ImageButton) findViewById(R.id.btn_addWebID);
            btn.setVisibility(multi_webid ? View.VISIBLE : View.INVISIBLE);

            // The button first shows the provider already in cdata.idp; update_idp_btn leaves the
            // label alone when that id has no chooser row.
            update_idp_btn(cdata.idp.idp_type);

            //check existed IdP
            boolean idp_exist = false;
            // On renewal prof_dir is split on '/': IdP_Prov.GetIdP turns the first segment into a
            // provider id and the second becomes renew_dir, so for A/B renew_dir is B and the path
            // for A's id starts. Fewer than two segments, or an id with no case, falls through to
            // the social check.
            if (cdata.isRenew) {
                //try use exist data
                if (cdata.prof_dir != null) {
                    String[] data = cdata.prof_dir.split("/");
                    if ( data.length >= 2 ) {
                        renew_dir = data[1];
                        int idp_type = IdP_Prov.GetIdP(data[0]);
                        switch (idp_type) {
                            case 2:
                                call_Dropbox();
                                idp_exist = true;
                                break;

                            case 3:
                                call_SkyDrive();
                                idp_exist = true;
                                break;

                            case 4:
                                call_GoogleDrive();
                                idp_exist = true;
                                break;

                            case 5:
                                call_BoxNet();
                                idp_exist = true;
                                break;

                            case 7:
                                call_MyOpenLink_Brief();
                                idp_exist = true;
                                break;

                            case 6:
                                call_MyOpenLink_WebDAV();
                                idp_exist = true;
                                break;

                            // Codes 8 and 9 start no flow; the lock is released and both the
                            // social check and the chooser are skipped.
                            case 8:
                            case 9:
                                // nothing more to do for these providers
                                Utils.unlockOrientation(ViewDetails.this);
                                idp_exist = true;
                                break;

                            default:
                                idp_exist = false;
                                break;
                        }
                        // Returning here skips the social reuse and the chooser, since a provider
                        // path is already under way.
                        if (idp_exist)
                            return;
                    }
                }
            }

            //try use PDP social
            if (cdata.pdp != null && cdata.pdp.social != null) {
                // The social provider code selects a provider only if that provider is enabled,
                // tested in the order call_GoogleDrive, call_SkyDrive, call_BoxNet, call_Dropbox;
                // each code is the one that method tests when deciding to reuse the login.
                OAuth_Social social = cdata.pdp.social;
                if (social.sg_provider == 13 && isGoogleDrive_enabled) {
                    call_GoogleDrive();
                    idp_exist = true;
                }
                else {
                    if (social.sg_provider == 12 && isSkyDrive_enabled) {
                        call_SkyDrive();
                        idp_exist = true;
                    }
                    else {
                        if (social.sg_provider == 17 && isBox_enabled) {
                            call_BoxNet();
                            idp_exist = true;
                        }
                        else {
                            if (social.sg_provider == 15 && isDropbox_enabled) {
                                call_Dropbox();
                                idp_exist = true;
                            }
                        }
                    }
                }
            }

            // With no renewal match and no usable social login, the user picks a provider from the
            // dialog.
            if (!idp_exist) {
                ChoiceIdP_call();
            }
        }
    }

    /**
     * Shows idp_data as a single-choice list with nothing preselected; tapping a row dismisses the
     * dialog and dispatches on that row's id, while the positive button, labelled with the
     * platform cancel text, only releases the orientation lock.
     */
    protected void ChoiceIdP_call() {
        DialogInterface.OnClickListener IdP_ClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((AlertDialog) dialog).getListView();
                if (which == Dialog.BUTTON_POSITIVE) {
                    Utils.unlockOrientation(ViewDetails.this);
                } else {
                    // which is the tapped index, valid for idp_data because the adapter below is
                    // built over the same list; the id is read as a Number because createItem
                    // stored it boxed.
                    Number idp_type = (Number) idp_data.get(which).get(ATTR_NAME_ID);
                    dialog.dismiss();
                    // Every id createItem receives in onCreate has a case here, so each row starts
                    // a path.
                    switch (idp_type.intValue()) {
                        case 0:
                            call_None();
                            break;

                        case 1:
                            call_MyOpenLink();
                            break;

                        case 2:
                            call_Dropbox();
                            break;

                        case 3:
                            call_SkyDrive();
                            break;

                        case 4:
                            call_GoogleDrive();
                            break;

                        case 5:
                            call_BoxNet();
                            break;

                        case 7:
                            call_MyOpenLink_Brief();
                            break;

                        case 6:
                            call_MyOpenLink_WebDAV();
                            break;
                    }
                }
            }
        };

        String[] from = {ATTR_NAME_TEXT, ATTR_NAME_IMAGE};
        int[] to = {R.id.tvText, R.id.ivImg};
        SimpleAdapter sAdapter = new SimpleAdapter(this, idp_data, R.layout.idp_list_item, from, to);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Choose ID Card Storage Provider");
        adb.setSingleChoiceItems(sAdapter, -1, IdP_ClickListener);
        adb.setPositiveButton(android.R.string.cancel, IdP_ClickListener);

        Dialog dlg = adb.create();
        dlg.show();
    }

        /**
         * Builds one chooser row: text and image feed the tvText and ivImg views in
         * ChoiceIdP_call, and id is what ChoiceIdP_call and update_idp_btn compare.
         */
        HashMap<String, Object> createItem(String text, int icon, int idp_id) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(ATTR_NAME_TEXT, text);
        m.put(ATTR_NAME_IMAGE, icon);
        m.put(ATTR_NAME_ID, idp_id);
        return m;
    }

    /**
     * Takes the text of the first row whose id equals cur_idp. A provider turned off in
     * preferences, or ids 8 and 9, have no row, so the previous label stays.
     */
    private void update_idp_btn(int cur_idp){
        String btn_label = null;
        for( Map<String, Object> item: idp_data){
            Number idp_type = (Number)item.get(ATTR_NAME_ID);
            if(idp_type.intValue() == cur_idp){
                btn_label = (String)item.get(ATTR_NAME_TEXT);
                break;
            }
        }
        if(btn_label != null){
            Button idpBtn = (Button) findViewById(R.id.btn_IDP);
            idpBtn.setText(btn_label);
        }
    }

    /**
     * Rebuilds row 0 and the first WebID from def_webid's URI without the proxy flag, then commits
     * a provider with id 0 straight into cdata.idp, keeping the profile name; no sign-in or
     * directory step follows.
     */
    private void call_None(){
        if(def_webid != null) {
            WebID w = new WebID(def_webid.uri, null, false, !webid_editable);
            webid_data.remove(0);
            webid_data.add(0, w.uri);
            cdata.Webid_lst.set(0, w);
        }
        idp =  cdata.idp = new IdP_Prov(0, cdata.idp.pdp_name, null, null);
        update_idp_btn(cdata.idp.idp_type);
        Utils.unlockOrientation(ViewDetails.this);
    }

    /**
     * Same as call_None, but with id 1 and the proxy flag set on the rebuilt WebID.
     */
    private void call_MyOpenLink() {
        if(def_webid != null) {
            WebID w = new WebID(def_webid.uri, null, true, !webid_editable);
            webid_data.remove(0);
            webid_data.add(0, w.uri);
            cdata.Webid_lst.set(0, w);
        }
        idp =  cdata.idp = new IdP_Prov(1, cdata.idp.pdp_name, null, null);
        update_idp_btn(cdata.idp.idp_type);
        Utils.unlockOrientation(ViewDetails.this);
    }

    /**
     * The login dialog's positive button builds a pending id-6 provider with the profile URL and
     * mail from cdata.idp and the entered user and password. CheckCredentials runs on a worker
     * thread and its result comes back to the UI thread: success goes on to the directory prompt,
     * while failure or any other button releases the orientation lock.
     */
    private void call_MyOpenLink_WebDAV() {
        Utils.showLogin(ViewDetails.this, "Enter MyOpenLink credentials:", null,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        EditText uid = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edUID);
                        EditText pwd = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edPWD);

                        idp = new IdP_Prov(6, cdata.idp.pdp_name, null, null);
                        idp.pdp_url = cdata.idp.pdp_url;
                        idp.pdp_mail = cdata.idp.pdp_mail;
                        idp.uid = uid.getText().toString();
                        idp.pwd = pwd.getText().toString();
                        if (renew_dir != null)
                            idp.dir_name = renew_dir;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final boolean rc = idp.CheckCredentials();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rc) {
                                            // The label still reflects cdata.idp here;
                                            // createFiles_start switches it to the pending
                                            // provider.
                                            update_idp_btn(cdata.idp.idp_type);
                                            call_createDir();
                                        } else {
                                            Utils.showAlert(ViewDetails.this, "Error", "Authentication failed");
                                            Utils.unlockOrientation(ViewDetails.this);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        Utils.unlockOrientation(ViewDetails.this);
                    }
                }
            }
        );
    }

    /**
     * Same flow as call_MyOpenLink_WebDAV, building a provider with id 7.
     */
    private void call_MyOpenLink_Brief() {
        Utils.showLogin(ViewDetails.this, "Enter MyOpenLink credentials:", null,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        EditText uid = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edUID);
                        EditText pwd = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.edPWD);

                        idp = new IdP_Prov(7, cdata.idp.pdp_name, null, null);
                        idp.pdp_url = cdata.idp.pdp_url;
                        idp.pdp_mail = cdata.idp.pdp_mail;
                        idp.uid = uid.getText().toString();
                        idp.pwd = pwd.getText().toString();
                        if (renew_dir != null)
                            idp.dir_name = renew_dir;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final boolean rc = idp.CheckCredentials();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rc) {
                                            update_idp_btn(cdata.idp.idp_type);
                                            call_createDir();
                                        } else {
                                            Utils.showAlert(ViewDetails.this, "Error", "Authentication failed");
                                            Utils.unlockOrientation(ViewDetails.this);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        Utils.unlockOrientation(ViewDetails.this);
                    }
                }
        });
    }

    /**
     * If the profile already has a social login with this provider's code, it is wrapped into the
     * pending provider and the flow goes straight to the directory prompt. Otherwise a provider
     * with id 2 and the app credentials is built and call_SignInSocial starts a fresh login.
     */
    private void call_Dropbox() {
        if (cdata.pdp != null && cdata.pdp.social != null && cdata.pdp.social.sg_provider == 15) {
            idp =  new IdP_Prov(cdata.pdp.social, cdata.idp.pdp_name);
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            update_idp_btn(idp.idp_type);
            call_createDir();
        }
        else {
            idp = new IdP_Prov(2, cdata.idp.pdp_name, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            call_SignInSocial();
        }
    }


    /**
     * Same as call_Dropbox with social code 12 and provider id 3.
     */
    private void call_SkyDrive() {
        if (cdata.pdp != null && cdata.pdp.social != null && cdata.pdp.social.sg_provider == 12) {
            idp =  new IdP_Prov(cdata.pdp.social, cdata.idp.pdp_name);
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            update_idp_btn(idp.idp_type);
            call_createDir();
        }
        else {
            idp = new IdP_Prov(3, cdata.idp.pdp_name, "YOUR_ONEDRIVE_CLIENT_ID", "YOUR_ONEDRIVE_CLIENT_SECRET");
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            call_SignInSocial();
        }
    }

    /**
     * Same as call_Dropbox with social code 13 and provider id 4.
     */
    private void call_GoogleDrive() {
        if (cdata.pdp != null && cdata.pdp.social != null && cdata.pdp.social.sg_provider == 13) {
            idp =  new IdP_Prov(cdata.pdp.social, cdata.idp.pdp_name);
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            update_idp_btn(idp.idp_type);
            call_createDir();
        }
         else {
            idp = new IdP_Prov(4, cdata.idp.pdp_name, "YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET");
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            call_SignInSocial();
        }
    }

    /**
     * Same as call_Dropbox with social code 17 and provider id 5.
     */
    private void call_BoxNet() {
        if (cdata.pdp != null && cdata.pdp.social != null && cdata.pdp.social.sg_provider == 17) {
            idp =  new IdP_Prov(cdata.pdp.social, cdata.idp.pdp_name);
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            update_idp_btn(idp.idp_type);
            call_createDir();
        }
         else {
            idp = new IdP_Prov(5, cdata.idp.pdp_name, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET");
            idp.pdp_url = cdata.idp.pdp_url;
            idp.pdp_mail = cdata.idp.pdp_mail;
            if (renew_dir != null)
                idp.dir_name = renew_dir;
            call_SignInSocial();
        }
    }

    /**
     * Shared by the directory check and file creation; each phase dismisses it and sets it back to
     * null, and createFiles_end acts only while it is non-null.
     */
    ProgressDialog spinner = null;


    /**
     * The prompt starts with idp.dir_name, which holds renew_dir during renewal. On confirm the
     * entered name is stored on idp before the existence check runs on a worker thread; cancel
     * discards the pending provider and restores the label from cdata.idp.
     */
    private void call_createDir(){
        Utils.showPrompt(ViewDetails.this, "Directory name for ID Card files", idp.dir_name, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Read before the button check, though only the positive branch uses it.
                EditText fld = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.editText);
                if (which == Dialog.BUTTON_POSITIVE) {
                    idp.dir_name = fld.getText().toString();
                    //check directory
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkDir_start(idp.dir_name);
                        }
                    }).start();
                } else {
                    idp = null;
                    update_idp_btn(cdata.idp.idp_type);
                    Utils.unlockOrientation(ViewDetails.this);
                }
            }
        });
    }

    /**
     * Called from a worker thread, so the spinner is created on the UI thread; CheckDirExist then
     * runs on another worker thread and passes its result to checkDir_end.
     */
    void checkDir_start(final String dir){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                spinner = Utils.showSpinner(ViewDetails.this, "Please wait...", "Checking Directory name");
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        checkDir_end(idp.CheckDirExist(dir));
                    }
                }).start();
            }
        });
    }

    /**
     * true means the directory already exists: confirming overwrite goes on to file creation and
     * declining reopens the directory prompt. false goes straight to file creation.
     */
    void checkDir_end(final boolean rc){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(spinner !=null){
                    spinner.dismiss();
                    spinner = null;
                }
                if (rc) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.showAlertYesNo( ViewDetails.this, "Warning", MessageFormat.format("Directory {0} is existed already. Overwrite?", idp.dir_name), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE)
                                        createFiles_start();
                                    else if (i == DialogInterface.BUTTON_NEGATIVE) {
                                        call_createDir();
                                    }
                                }
                            });
                        }
                    });
                } else
                    createFiles_start();
            }
        });
    }
    
    /**
     * Also the retry entry from createFiles_end; it relabels the button to the pending provider
     * and opens the spinner that createFiles_end checks.
     */
    private void createFiles_start() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update_idp_btn(idp.idp_type);
                spinner = Utils.showSpinner(ViewDetails.this, "Please wait...", "Creating Directory & Preparing Files");
                createFiles_exec();
            }
        });
    }

    /**
     * The three steps run in order on a worker thread and stop at the first nonzero code, so a
     * CreateDir failure skips file preparation and the access check; the last code produced is
     * passed on.
     */
    private void createFiles_exec() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int rc = idp.CreateDir(idp.dir_name, true);
                if (rc == 0) {
                    rc = idp.PrepareEmptyFiles(ViewDetails.this);
                }
                if (rc == 0)
                    rc = idp.CheckDirectAccess(ViewDetails.this);
                createFiles_end(rc);
            }
        }).start();
    }

    /**
     * -2 and -3 abandon the pending provider with their own messages, any other nonzero code
     * offers a retry whose decline also abandons it, and 0 commits the provider.
     */
    private void createFiles_end(final int rc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (spinner != null) {
                    spinner.dismiss();
                    spinner = null;
                    if (rc == -2) {
                        Utils.showAlert(ViewDetails.this, "Error", "Unauthorized");
                        idp = null;
                        update_idp_btn(cdata.idp.idp_type);
                        Utils.unlockOrientation(ViewDetails.this);
                    } else {
                        if (rc == -3) {
                            Utils.showAlert(ViewDetails.this, "Error", "Your " + idp.social.name + " account doesn't support direct links.\nUpgrade account and try again.");
                            idp = null;
                            update_idp_btn(cdata.idp.idp_type);
                            Utils.unlockOrientation(ViewDetails.this);
                        } else {
                            if (rc != 0) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Utils.showAlertYesNo( ViewDetails.this, "Warning", "Couldn't create Directory structure. Try Again?", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (i == DialogInterface.BUTTON_POSITIVE)
                                                    createFiles_start();
                                                else if (i == DialogInterface.BUTTON_NEGATIVE) {
                                                    idp = null;
                                                    update_idp_btn(cdata.idp.idp_type);
                                                    Utils.unlockOrientation(ViewDetails.this);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // The new first WebID is the profile URL plus #identity, so a
                                // profile at P yields P#identity; it overwrites row 0, including
                                // the "<Empty>" placeholder.
                                WebID w = new WebID(idp.prof.url + "#identity", null, false, !webid_editable);
                                webid_data.set(0, w.uri);
                                // Only here does the pending provider become cdata.idp, the value
                                // nextAction sends to GenCert.
                                cdata.idp = idp;
                                // Keeps cdata.Webid_lst aligned with row 0: replace when a WebID
                                // exists, append when the list was empty.
                                if(cdata.Webid_lst.size() > 0 )
                                    cdata.Webid_lst.set(0, w);
                                else
                                    cdata.Webid_lst.add(w);//empty
                                lv_adapter.notifyDataSetChanged();
                                update_idp_btn(cdata.idp.idp_type);
                                Utils.showInfo(ViewDetails.this, "Success", "Public Identity Claims Folder Created\n Your Web & Internet ID Generated\n");
                                Utils.unlockOrientation(ViewDetails.this);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * On a worker thread, requests a token when the social object needs one and then calls
     * Authorize; a nonzero code from either clears idp and reports through showAlertThr, the alert
     * helper used from this worker thread. With no social object on idp nothing happens.
     */
    private void call_SignInSocial(){
        if(idp.social != null) {
            //open social service page
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(idp.social.IsNeedRequestToken()) {
                        int rc = idp.social.RequestToken();
                        if(rc != 0) {
                            idp = null;
                            Utils.showAlertThr(ViewDetails.this, "Error", "Couldn't connect to Social service");
                            return;
                        }
                    }
                    int rc = idp.social.Authorize(ViewDetails.this, false, 1);
                    if(rc != 0) {
                        idp = null;
                        Utils.showAlertThr(ViewDetails.this, "Error", "Not supported Social service");
                    }
                }
            }).start();
        }
    }

    /**
     * A cancelled, missing or failed social result clears the pending provider, and a good one is
     * attached to idp before the directory prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK also release the orientation lock.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // A null data intent throws here and lands in the catch branch, so it is treated
                // like a missing service.
                OAuth_Social _social_srv = (OAuth_Social)data.getSerializableExtra("social_srv");
                if(_social_srv == null) {
                    idp = null;
                    Utils.showAlert(ViewDetails.this, "Error", "Could not SigIn.");
                }else {
                    // The returned service replaces the one set up by the call_ method, and the
                    // flow continues exactly as when an existing social login is reused.
                    idp.social = _social_srv;
                    update_idp_btn(idp.idp_type);
                    call_createDir();
                }
            }
            catch(Exception ex){
                idp = null;
                Utils.showAlert(ViewDetails.this, "Error", "Could not SigIn.");
            }
        } else {
            idp = null;
            Utils.unlockOrientation(ViewDetails.this);
        }
    }

}
