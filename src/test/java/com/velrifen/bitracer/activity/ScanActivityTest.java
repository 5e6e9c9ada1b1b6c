/*
 * Follows the Add path from start to end. Choosing the "xx:xx:xx:xx" entry on the dashboard starts
 * ScanActivity. The test then calls the registered LE scan callback directly with devices.
 * Clicking a listed device stores it with its label. A dashboard built from the intent that
 * ScanActivity started must then list that device among its trackers.
 */
package com.velrifen.bitracer.activity;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListAdapter;

import com.velrifen.bitracer.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void setUp() throws Exception {
        resetSingletons();
    }

    @Test
    public void addScansListsEachDeviceOnceAndStoresTheChosenOne() {
        DashboardActivity dashboard = openDashboard();
        // Choosing the Add entry starts the scan screen instead of switching the active tracker.
        DashboardActivityTest.choose(dashboard, "xx:xx:xx:xx");
        Intent scan = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        // getSingleLeScanCallback expects exactly one registered callback, the one started in
        // onResume.
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice wallet = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(wallet).setName("Wallet");
        // The wallet is reported twice, yet it must be listed once, because ScanActivity skips
        // addresses it has already seen.
        for (BluetoothDevice device : Arrays.asList(wallet, wallet,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"))) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        ListAdapter list = activity.getListAdapter();
        assertEquals(2, list.getCount());
        assertEquals("Wallet", list.getItem(0));
        // The second device has no name, so it is listed by its address.
        assertEquals("AA:BB:CC:DD:EE:02", list.getItem(1));

        click(activity, 0);
        // Clicking an item stops the scan, so no callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("Wallet", PrefUtil.getBtDevices(activity).get("AA:BB:CC:DD:EE:01"));
        // The dashboard is built afresh from the started intent because it builds its tracker list
        // in onCreate.
        DashboardActivity next = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListPreference trackers = (ListPreference) next.getPreferenceScreen().getPreference(0);
        assertTrue(Arrays.asList(trackers.getEntries()).contains("Wallet"));
    }
}
