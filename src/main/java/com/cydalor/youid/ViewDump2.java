/*
 * Fills the view_dump2 layout from the starting intent. The activity title comes from "title", and
 * each of the four TextViews takes one string extra, so the caller supplies every label and value.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Shows two labelled texts: "label1" with "text1", "label2" with "text_data". */
public class ViewDump2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_dump2);
        Intent in = getIntent();
        setTitle(in.getStringExtra("title"));
        ((TextView) findViewById(R.id.tvLabel1)).setText(in.getStringExtra("label1"));
        ((TextView) findViewById(R.id.tvText1)).setText(in.getStringExtra("text1"));
        ((TextView) findViewById(R.id.tvLabel2)).setText(in.getStringExtra("label2"));
        ((TextView) findViewById(R.id.tvData)).setText(in.getStringExtra("text_data"));
    }
}
