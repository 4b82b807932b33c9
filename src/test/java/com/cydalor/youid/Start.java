/*
 * Runs the app's main screen under the custom Robolectric runner outside a normal test run. The
 * nested Show test prints the activity title and each main-list entry, and main runs it through
 * JUnitCore and turns the result into the process exit code.
 */
package com.cydalor.youid;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, with the stand-ins of stubs/, and prints what its main screen
 * shows (mvn -q process-test-classes exec:exec).
 */
public class Start {
    @RunWith(YouIDRunner.class)
    public static class Show {
        @Test
        public void show() {
            MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println(act.getTitle());
            ListAdapter a = ((ListView) act.findViewById(R.id.listMain)).getAdapter();
            for (int i = 0; i < a.getCount(); i++)
                System.out.println("  " + a.getItem(i));
        }
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Show.class);
        // Failure traces go to stderr, so stdout holds only the screen's text.
        for (Failure f : r.getFailures())
            System.err.println(f.getTrace());
        // The exit status is 0 only when every test in Show passed.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
