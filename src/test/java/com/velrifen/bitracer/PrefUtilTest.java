/*
 * Checks how PrefUtil stores its map of tracker addresses to labels in the default shared
 * preferences. The "Add" entry keyed by "xx:xx:xx:xx" must never appear in the stored string, but
 * it must come back on every read. A stored value that is not JSON must read back as that entry
 * alone.
 */
package com.velrifen.bitracer;

import static com.velrifen.bitracer.Tracker.app;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest {

    @Test
    public void placeholderIsNeverStoredAndAlwaysReadBack() {
        // The map is copied into a HashMap so the test can add to it, whatever map type
        // getBtDevices returns.
        Map<String, String> devices = new HashMap<>(PrefUtil.getBtDevices(app()));
        devices.put(Tracker.ADDRESS, Tracker.LABEL);
        PrefUtil.setBtDevices(app(), devices);

        // Reading the raw stored string proves that the "Add" key was dropped on write, even
        // though it was in the map that was passed in.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app())
                .getString(PrefUtil.BT_DEVICES, null).contains("xx:xx:xx:xx"));
        Map<String, String> read = PrefUtil.getBtDevices(app());
        // The two entries are the tracker just stored and the "Add" entry, which getBtDevices puts
        // back on read.
        assertEquals(2, read.size());
        assertEquals("Add", read.get("xx:xx:xx:xx"));
        assertEquals(Tracker.LABEL, read.get(Tracker.ADDRESS));
    }

    @Test
    public void unreadableStoredJsonYieldsPlaceholderAlone() {
        // commit writes the broken value at once, so getBtDevices reads it in the next statement.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(PrefUtil.BT_DEVICES, "{not json").commit();
        assertEquals(Collections.singletonMap("xx:xx:xx:xx", "Add"), PrefUtil.getBtDevices(app()));
    }
}
