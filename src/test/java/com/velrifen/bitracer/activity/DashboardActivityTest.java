/*
 * Drives DashboardActivity, a preference screen, through Robolectric. Each test begins with
 * resetSingletons, then opens the dashboard through openDashboard or setupActivity. It feeds
 * connections in with connect and reads results back from the GATT shadow, the toasts and the
 * broadcast log. The tests cover opening with stored trackers, choosing another tracker, a tracker
 * without the button service, the alert-level switches, and switches pressed before BTService is
 * bound. The tests depend on preference positions: 0 is the tracker list, 1 is link loss and 2 is
 * sound alarm.
 */
package com.velrifen.bitracer.activity;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.velrifen.bitracer.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() throws Exception {
        // BTManager and AlarmPlayer hold static instances, so clearing them keeps one test's GATT
        // and player out of the next.
        resetSingletons();
    }

    /**
     * Gathers every preference title in screen order, so one assertion can check the whole layout.
     */
    private static List<String> titles(DashboardActivity activity) {
        List<String> titles = new ArrayList<>();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        return titles;
    }

    /** Opens the tracker list and picks the entry of this address. */
    static void choose(DashboardActivity activity, String address) {
        ListPreference trackers = (ListPreference) activity.getPreferenceScreen().getPreference(0);
        // Clicking position 0 opens the ListPreference dialog, and the entry is then picked by its
        // list index.
        click(activity, 0);
        // The index is looked up from the address, so the test does not depend on the order of the
        // entries.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, trackers.findIndexOfValue(address), 0);
        idle();
    }

    @Test
    public void opensWithTrackersAndSwitchesAndConnectsToSavedTracker() {
        DashboardActivity activity = openDashboard();

        ListPreference trackers = (ListPreference) activity.getPreferenceScreen().getPreference(0);
        assertEquals(LABEL, trackers.getTitle());
        assertTrue(Arrays.asList(trackers.getEntries()).containsAll(Arrays.asList(LABEL, "Bag", "Add")));
        // The first title is the active tracker's label, here "Keys", rather than fixed text.
        assertEquals(Arrays.asList(LABEL, "Link Loss Connection", "Sound Alarm", "Bluetooth Device Polling",
                "Distance Info", "Transmit power"), titles(activity));
        // Opening with an active tracker already stored is enough to open a GATT to it.
        assertNotNull(gatt(ADDRESS));
    }

    @Test
    public void choosingTrackerSavesItConnectsAndEnablesItsButtonAndReadsBattery() {
        DashboardActivity activity = openDashboard();
        ListPreference trackers = (ListPreference) activity.getPreferenceScreen().getPreference(0);
        choose(activity, "66:77:88:99:AA:BB");

        assertEquals("66:77:88:99:AA:BB", PrefUtil.getActiveBtDeviceKey(activity));
        assertEquals("Bag", trackers.getTitle());
        BluetoothGatt gatt = gatt("66:77:88:99:AA:BB");
        // The GATT for the newly chosen address is the one that must discover the services.
        connect(gatt, ALL_SERVICES);
        // After discovery, the button characteristic's config descriptor holds the
        // enable-notification value, and that was the latest write. The latest read returns the
        // battery byte, 80, set by service("0000180f").
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic(gatt, "0000ffe0").getDescriptors().get(0).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{80}, shadowOf(gatt).getLatestReadBytes());
        assertFalse(shadowOf(gatt).isClosed());
    }

    @Test
    public void trackerWithoutButtonServiceIsClosedAndReportedUnsupported() {
        DashboardActivity activity = openDashboard();
        BluetoothGatt gatt = gatt(ADDRESS);
        // Without the 0000ffe0 button service, the tracker counts as unsupported.
        connect(gatt, "00001802", "00001803", "0000180f");

        assertTrue(shadowOf(gatt).isClosed());
        // get(0) expects the unsupported broadcast to be the first one sent in this test.
        assertEquals("bt_device_not_supported", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** Clicks the switch, then checks the toast and the alert level written to the service. */
    private static void assertSwitch(DashboardActivity activity, int position, BluetoothGatt gatt, String prefix,
                                     int level, String toast) {
        click(activity, position);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Both the bytes last written over GATT and the characteristic's own value must be the
        // single alert-level byte, for example {2} for on and {0} for off.
        assertArrayEquals(new byte[]{(byte) level}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{(byte) level}, characteristic(gatt, prefix).getValue());
    }

    @Test
    public void linkLossAndSoundAlarmSwitchesWriteAlertLevels() {
        DashboardActivity activity = openDashboard();
        // Before any connection exists, the switch only shows the Bluetooth-off warning.
        click(activity, 1);
        assertEquals("WARNING: Bluetooth is Off", ShadowToast.getTextOfLatestToast());
        BluetoothGatt gatt = gatt(ADDRESS);
        connect(gatt, ALL_SERVICES);

        // Each click toggles the switch, so On must come before Off for each position.
        assertSwitch(activity, 1, gatt, "00001803", 2, "Link Loss On");
        assertSwitch(activity, 1, gatt, "00001803", 0, "Link Loss Off");
        assertSwitch(activity, 2, gatt, "00001802", 2, "Sound Alarm On");
        assertSwitch(activity, 2, gatt, "00001802", 0, "Sound Alarm Off");
    }

    @Test
    public void switchesAndDeviceUpdateBeforeServiceIsBoundWarnWithoutCrashing() {
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class); // BTService not bound yet
        click(activity, 1);
        click(activity, 2);
        // Each of the two clicks shows one warning toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("WARNING: Bluetooth is Off", ShadowToast.getTextOfLatestToast());
        // The update broadcast arrives while no service is bound, and the test passes if idling
        // throws nothing.
        activity.sendBroadcast(new Intent(DashboardActivity.DEVICE_INFO_UPDATE));
        idle();
    }
}
