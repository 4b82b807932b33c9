/*
 * Checks that the main screen builds with its entries and that list clicks start the expected
 * activities. Also checks that the Settings screen defines every preference key the app reads, and
 * that cert_key has its default value.
 */
package com.cydalor.youid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(YouIDRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenOpensWithItsEntries() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = (ListView) act.findViewById(R.id.listMain);
        // The main list has five entries, and entry 0 starts the new-identity flow used by
        // NewIdentityTest.
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("New Identity Card", lv.getAdapter().getItem(0));
        // Entry 3 opens Settings and entry 2 opens FileViewer; each click is checked by the class
        // name of the next started intent.
        shadowOf(lv).performItemClick(3);
        assertEquals(Settings.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(lv).performItemClick(2);
        assertEquals(FileViewer.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsHoldEveryPreferenceTheAppReads() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // A missing key makes findPreference return null, and the key itself is the failure
        // message.
        for (String key : ("cert_type cert_key cert_hash cert_issued store_cert_to cert_anonym cert_editable_webid cert_use_nwebid"
                + " cert_use_prx use_idp_dropbox use_idp_skydrive use_idp_googledrive use_idp_boxnet use_idp_myopenlink"
                + " use_out_pem use_out_rdfa use_out_microdata use_out_json").split(" "))
            assertNotNull(key, s.findPreference(key));
        // cert_key reads "2" without any write in this test, so the value comes from the
        // preference screen's default.
        assertEquals("2", ((ListPreference) s.findPreference("cert_key")).getValue());
    }
}
