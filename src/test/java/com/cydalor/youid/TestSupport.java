/*
 * Static helpers that the tests share for driving the UI under Robolectric. They pump the main
 * looper, wait for results the app posts from worker threads, find and click the latest
 * AlertDialog, and replay an OAuth sign-in through SignInBrowser. They also fetch links over HTTP
 * and prepare preferences and external storage. Nearly every action idles the looper after it, so
 * the next lookup sees the dialogs and activities that action produced.
 */
package com.cydalor.youid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.cydalor.youid.Helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up of the tests. */
public class TestSupport {
    public static void idle() {
        // Runs every task queued on the main looper, including dialog and click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds: the app's worker threads post back to it. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // A 60-second limit turns a hung background task into a test failure.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling before each check lets results posted by worker threads land first.
            idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                // The short sleep lets worker threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static AlertDialog dialog() {
        // This is the most recently created AlertDialog, which can be null before any dialog is
        // shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than the one shown before and the spinners, and returns it. */
    public static AlertDialog nextDialog(final AlertDialog before) {
        // ProgressDialog is a subclass of AlertDialog, so the spinners shown during background
        // work are skipped explicitly.
        waitFor("a dialog", () -> dialog() != null && dialog() != before && !(dialog() instanceof ProgressDialog)
                && dialog().isShowing());
        return dialog();
    }

    public static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        // Returns null when the dialog has no message, for example a list dialog.
        return (m == null) ? null : m.toString();
    }

    public static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /** The texts of a list dialog's entries. */
    public static List<String> entries(AlertDialog d) {
        ListAdapter a = d.getListView().getAdapter();
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++)
            l.add(((Map<?, ?>) a.getItem(i)).get("text").toString());
        return l;
    }

    public static void click(AlertDialog d, int which) {
        // Idling after the click lets the button's handler finish and show whatever comes next.
        d.getButton(which).performClick();
        idle();
    }

    public static void clickItem(AlertDialog d, int position) {
        shadowOf(d).clickOnItem(position);
        idle();
    }

    public static SharedPreferences prefs() {
        // These are the same default preferences the app reads, so values written here take effect
        // in the activities under test.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The bytes the link serves, null unless 200. */
    public static byte[] served(String url) throws Exception {
        // Any status other than 200 returns null, so a byte-array comparison then fails.
        HttpResponse r = Utils.CreateHttpClient().execute(new HttpGet(url));
        return r.getStatusLine().getStatusCode() == 200 ? r.getEntity().getContent().readAllBytes() : null;
    }

    /**
     * Opens the SignInBrowser that act started for requestCode, sends it to the callback URL as the
     * service would (a made-up code, Twitter's request token, Live's redirect), hands its result to
     * act and returns the signed-in service.
     */
    public static OAuth_Social signIn(Activity act, int requestCode) throws Exception {
        // Waits until the app has queued a for-result launch that carries an auth_url, because the
        // sign-in URL can be prepared off the main thread.
        waitFor("the sign-in", () -> shadowOf(act).peekNextStartedActivityForResult() != null
                && shadowOf(act).peekNextStartedActivityForResult().intent.hasExtra("auth_url"));
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // startActivityForResult is also recorded as a plain started activity; consuming that
        // entry keeps later getNextStartedActivity calls from returning the sign-in again.
        shadowOf(act).getNextStartedActivity();
        assertEquals(requestCode, r.requestCode);
        String auth = r.intent.getStringExtra("auth_url"), url = r.intent.getStringExtra("callback_url");
        // A state parameter in the auth URL must be echoed back on the callback.
        String state = Utils.extractParamFromUrl(auth, "state");
        if (auth.startsWith("https://login.live.com/")) {
            HttpGet get = new HttpGet(auth);
            // The Live stub answers with a redirect; not following it exposes the callback URL in
            // the Location header.
            get.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            url = Utils.CreateHttpClient().execute(get).getFirstHeader("Location").getValue();
        } else if (auth.contains("oauth_token="))
            url += "?oauth_verifier=v&oauth_token=" + Utils.extractParamFromUrl(auth, "oauth_token");
        else
            url += "?code=c" + (state == null ? "" : "&state=" + state);
        SignInBrowser b = Robolectric.buildActivity(SignInBrowser.class, r.intent).setup().get();
        WebView wv = (WebView) b.findViewById(R.id.webView);
        // Handing the URL to the WebViewClient simulates the browser reaching the callback page.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        waitFor("the sign-in result", b::isFinishing);
        // Delivering SignInBrowser's result to act continues its flow as if the browser activity
        // had returned.
        shadowOf(act).receiveResult(r.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        return (OAuth_Social) shadowOf(b).getResultIntent().getSerializableExtra("social_srv");
    }

    /** The app's folder on external storage, with the storage mounted. */
    public static File appDir() {
        // Without the mounted state, code checking external storage would see it as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new File(Environment.getExternalStorageDirectory(), "YouID");
    }
}
