package com.cydalor.youid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Asks the password of the .p12 file, queues the certificate task and runs it through
 * GenRecovery, which makes the key and certificate, publishes the profile and saves the files.
 */
public class GenCert extends Activity {
    CertData cdata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gen_cert);
        cdata = (CertData) getIntent().getSerializableExtra("certData");

        Button btn = (Button) findViewById(R.id.btnGenerate);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });
    }

    void generate() {
        String pwd = ((EditText) findViewById(R.id.edPwd)).getText().toString();
        // an empty password is refused by GenRecovery with its own message
        getSharedPreferences("youid", MODE_PRIVATE).edit().putString("com.cydalor.YouID", pwd).commit();

        CertInfo ci = new CertInfo();
        ci.cdata = cdata;
        ci.setCertType(cdata.CertType);
        // An empty or missing Email falls back to Name, so Name must then be non-null.
        String name = (cdata.Email != null && cdata.Email.length() > 0) ? cdata.Email : cdata.Name;
        // Spaces become underscores and a timestamp to the second is appended: "Card One" gives
        // "Card_One_" plus the time. Two cards made in the same second get the same name.
        ci.file_name = name.replaceAll(" ", "_") + "_" + new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
        ci.ca_fname = ci.file_name + "_ca";

        // The task must be stored before publicData runs, because the queued work is kept in the
        // default preferences. This replaces any earlier queued task.
        new CertQueueItem(ci).StoreToPref(PreferenceManager.getDefaultSharedPreferences(this));
        new GenRecovery(this).publicData(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GenRecovery may ask for the provider sign-in from this activity, so REQ_RESIGNIN is
        // handled here as in MainActivity.
        if (requestCode == MainActivity.REQ_RESIGNIN && resultCode == RESULT_OK && data != null)
            MainActivity.resumeQueued(this, data);
    }
}
