/*
 * Runs an OAuth sign-in in a WebView. The page at "auth_url" loads, and checkCallback catches the
 * first navigation whose URL begins with "callback_url". That call checks the returned string on
 * the UI thread. A worker thread then fetches the access token and, when asked, the account
 * details. done hands the result back from the UI thread. The caught flag lets later hits on the
 * callback URL return true without repeating the exchange.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Shows the sign-in page of a social service and catches its redirect to the callback URL; the
 * signed-in OAuth_Social goes back as "social_srv" (and the account as "acc_details" when asked).
 * A failed sign-in gives RESULT_OK without "social_srv".
 */
public class SignInBrowser extends Activity {
    OAuth_Social social;
    String callback_url;
    boolean getAccDetails;
    /**
     * Set by the first callback hit; both overridden WebViewClient methods may see the same URL,
     * and this flag keeps a second exchange from starting.
     */
    boolean caught = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_browser);

        Intent in = getIntent();
        social = (OAuth_Social) in.getSerializableExtra("social_srv");
        callback_url = in.getStringExtra("callback_url");
        getAccDetails = in.getBooleanExtra("getAccDetails", false);

        WebView wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked here too, and loading stopped, so a callback URL that reaches page start
                // without passing shouldOverrideUrlLoading still ends the sign-in.
                if (checkCallback(url))
                    view.stopLoading();
                else
                    super.onPageStarted(view, url, favicon);
            }
        });
        wv.loadUrl(in.getStringExtra("auth_url"));
    }

    boolean checkCallback(String url) {
        if (url == null || callback_url == null || !url.startsWith(callback_url))
            return false;
        if (caught)
            return true;
        caught = true;
        if (!social.CheckAuthorizeRetString(url)) {
            done(false, null);
            return true;
        }
        // the token and account calls go to the network
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, String> details = null;
                // AccessToken returns 0 on success; any other value fails the sign-in, and the
                // account details are then not fetched.
                boolean ok = social.AccessToken() == 0;
                if (ok && getAccDetails) {
                    details = social.AccountDetails(SignInBrowser.this);
                    ok = details != null;
                }
                final boolean rc = ok;
                final HashMap<String, String> acc = details;
                // done sets the activity's result and finishes it, so it is posted back to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        done(rc, acc);
                    }
                });
            }
        }).start();
        return true;
    }

    void done(boolean ok, HashMap<String, String> details) {
        Intent intent = new Intent();
        if (ok) {
            intent.putExtra("social_srv", social);
            if (details != null)
                intent.putExtra("acc_details", details);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
