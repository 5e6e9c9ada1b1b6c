package com.velrifen.bitracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velrifen.bitracer.activity.DashboardActivity;
import com.velrifen.bitracer.service.BTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test helper: the tracker that Robolectric's GATT shadow plays, and the app as Android joins it.
 */
public class Tracker {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String LABEL = "Keys";

    /** BTManager and AlarmPlayer are singletons that would outlive one test. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"service.BTManager", "receiver.AlarmPlayer"}) {
            java.lang.reflect.Field instance = Class.forName("com.velrifen.bitracer." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The host's audio: the alarm sound that a ring plays is known to the media player stand-in. */
    public static void knowAlarmSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.velrifen.bitracer/" + R.raw.alarm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the tracker, makes it the active one and opens the dashboard bound to BTService. */
    public static DashboardActivity openDashboard() {
        Map<String, String> devices = new HashMap<>();
        devices.put(ADDRESS, LABEL);
        devices.put("66:77:88:99:AA:BB", "Bag");
        PrefUtil.setBtDevices(app(), devices);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(PrefUtil.ACTIVE_BT_DEVICE_KEY, ADDRESS).commit();
        return bindDashboard();
    }

    /** Opens the dashboard as the launcher does, bound to the real BTService. */
    public static DashboardActivity bindDashboard() {
        BTService service = Robolectric.setupService(BTService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), BTService.class),
                new ComponentName(app(), BTService.class), service.onBind(null));
        DashboardActivity activity = Robolectric.setupActivity(DashboardActivity.class);
        idle();
        return activity;
    }

    /** Clicks the list item at this position as a user would. */
    public static void click(ListActivity activity, int position) {
        activity.getListView().performItemClick(null, position, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GATT that the app opened last to the address, or null. */
    public static BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** A service with one readable, writable, notifying characteristic and its config descriptor. */
    public static BluetoothGattService service(String prefix) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        if (prefix.equals("0000180f")) characteristic.setValue(new byte[]{80}); // the battery level
        service.addCharacteristic(characteristic);
        return service;
    }

    /** The tracker comes in range with these services; the app discovers them. */
    public static void connect(BluetoothGatt gatt, String... prefixes) {
        for (String prefix : prefixes) {
            shadowOf(gatt).addDiscoverableService(service(prefix));
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    public static final String[] ALL_SERVICES = {"00001802", "00001803", "0000180f", "0000ffe0"};

    public static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String prefix) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getUuid().toString().startsWith(prefix)) return service.getCharacteristics().get(0);
        }
        return null;
    }
}
