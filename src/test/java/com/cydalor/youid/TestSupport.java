package com.cydalor.youid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up of the job tests. */
public class TestSupport {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds: the app's worker threads post back to it. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than the one shown before, and returns it. */
    public static AlertDialog nextDialog(final AlertDialog before) {
        waitFor("a dialog", () -> dialog() != null && dialog() != before && dialog().isShowing());
        return dialog();
    }

    public static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        return (m == null) ? null : m.toString();
    }

    public static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    public static void clickItem(AlertDialog d, int position) {
        shadowOf(d).clickOnItem(position);
        idle();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The app's folder on external storage, with the storage mounted. */
    public static File appDir() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new File(Environment.getExternalStorageDirectory(), "YouID");
    }
}
