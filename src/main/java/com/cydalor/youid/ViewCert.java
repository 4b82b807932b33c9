/*
 * Fills the tvData view of the view_cert layout from the "text_data" extra and sets the activity
 * title from "title"; a missing text shows as blank.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows a text ("text_data") under a title ("title"). */
public class ViewCert extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_cert);
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tvData)).setText(getIntent().getStringExtra("text_data"));
    }
}
