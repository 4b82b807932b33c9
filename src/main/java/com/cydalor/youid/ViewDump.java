/*
 * Reads a certificate from the "x509" extra and takes its first WebID. It asks CertInfo to render
 * the document that the "mode" extra selects, sets the title to the format's name and shows the
 * result in tvData.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Shows a certificate ("x509") as the document "mode" picks: 8 XHTML+RDFa, 9 HTML+Microdata,
 * 10 HTML+hCard, 11 LD+JSON, stating its first WebID.
 */
public class ViewDump extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_cert);

        X509Certificate x509 = (X509Certificate) getIntent().getSerializableExtra("x509");
        ArrayList<String> webids = CertInfo.collectCertWebID(x509);
        // When no WebID is found, the empty string goes to the renderer in its place.
        String webid = (webids != null && webids.size() > 0) ? webids.get(0) : "";

        String text = null;
        // A mode outside 8 to 11, including the default 0, sets no title and leaves text null, so
        // tvData shows nothing.
        switch (getIntent().getIntExtra("mode", 0)) {
        case 8:
            setTitle("XHTML+RDFa");
            text = CertInfo.getHTML_RDFa(this, x509, webid);
            break;
        case 9:
            setTitle("HTML+Microdata");
            text = CertInfo.getHTML_Microdata(this, x509, webid);
            break;
        case 10:
            setTitle("HTML+hCard");
            text = CertInfo.getHTML_hCard(this, x509, webid);
            break;
        case 11:
            setTitle("LD+JSON");
            text = CertInfo.getLD_JSON(this, x509, webid);
            break;
        }
        ((TextView) findViewById(R.id.tvData)).setText(text);
    }
}
