package com.cydalor.youid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("New Identity Card", lv.getAdapter().getItem(0));
        shadowOf(lv).performItemClick(3);
        assertEquals(Settings.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        shadowOf(lv).performItemClick(2);
        assertEquals(FileViewer.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
