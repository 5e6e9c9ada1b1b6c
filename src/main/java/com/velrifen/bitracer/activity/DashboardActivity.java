/*
 * Shows a settings screen for one Bluetooth device and passes the user's choices to BTService.
 * onCreate builds the screen, binds to the service and registers for DEVICE_INFO_UPDATE
 * broadcasts, and onDestroy undoes both. The service reference is set later by the connection
 * callback, so the click listeners and the broadcast receiver check it for null before calling it.
 * The device list takes its choices from PrefUtil, and choosing the placeholder entry opens
 * ScanActivity instead of changing the active device.
 */
package com.velrifen.bitracer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.velrifen.bitracer.PrefUtil;
import com.velrifen.bitracer.service.BTService;

import java.util.Collection;
import java.util.Set;

public class DashboardActivity extends PreferenceActivity {

    private static final String TAG = DashboardActivity.class.getSimpleName();

    /**
     * This is the broadcast action the receiver listens for; each such broadcast makes the screen
     * read the battery level from the service again.
     */
    public static final String DEVICE_INFO_UPDATE = "device_info_update";

    /**
     * Null until onServiceConnected runs. The switches then warn that Bluetooth is off, and the
     * receiver skips the update.
     */
    private BTService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is built before binding starts, so the listeners can run before the service
        // is connected and must cope with a null service.
        setPreferenceScreen(createPreferenceScreen());

        // register for life cycle
        Intent intent = new Intent(this, BTService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the bound instance arrives
        // later through serviceConnection.
        this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        // The receiver stays registered until onDestroy, so updates reach the screen for the whole
        // life of the activity.
        this.registerReceiver(this.deviceInfoUpdateReceiver, new IntentFilter(DEVICE_INFO_UPDATE));


    }

    private PreferenceScreen createPreferenceScreen() {
        final PreferenceScreen rootScreen = getPreferenceManager()
				.createPreferenceScreen(this);

        // BT DEVICES
        final Set<String> deviceValues = PrefUtil.getBtDevices(getApplicationContext()).keySet();
        final Collection<String> deviceEntries = PrefUtil.getBtDevices(getApplicationContext()).values();
        final String activeBtDeviceKey = PrefUtil.getActiveBtDeviceKey(this);
        // A null key from the line above gives a null name here, which the title shows as
        // "(unknown)".
        final String activeBtDeviceValue = PrefUtil.getActiveBtDeviceEntryByValue(getApplicationContext(), activeBtDeviceKey);

        Log.d(TAG, "activeBtDeviceKey: " + activeBtDeviceKey);

        ListPreference deviceListPreference = new ListPreference(this);
        // Because of this key, the ListPreference saves the chosen address under
        // ACTIVE_BT_DEVICE_KEY, and getActiveBtDeviceKey reads it when the screen is built next
        // time.
        deviceListPreference.setKey(PrefUtil.ACTIVE_BT_DEVICE_KEY);
        deviceListPreference.setSummary("Select Active Bluetooth Device. \nKindly " +
                "reselect again if Bluetooth Device is disconnected.");
        deviceListPreference.setTitle((activeBtDeviceValue == null) ? "(unknown)" : activeBtDeviceValue);
        deviceListPreference.setEntries(deviceEntries.toArray(new String[0]));
        deviceListPreference.setEntryValues(deviceValues.toArray(new String[0]));

        // The listener decides whether a choice is saved, and it reacts to the placeholder
        // differently from a real device.
        deviceListPreference.setOnPreferenceChangeListener(new PreferenceChangeListener());

        // LINK LOSS
        SwitchPreference lossPreference = new SwitchPreference(this);
        lossPreference.setKey(PrefUtil.LINK_LOSS_SERVICE_KEY);
        lossPreference.setSummary("Establish a link between the phone and BT device. " +
                "BT device will alarm when it loss connection.");
        lossPreference.setTitle("Link Loss Connection");
        lossPreference.setChecked(true);    // by default turn on
        lossPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The switch has already toggled when this listener runs, so isChecked gives the
                // state the user just chose.
                if (((SwitchPreference) preference).isChecked()) {
                    // A false result, or no bound service yet, is reported to the user as Bluetooth
                    // being off.
                    boolean success = service != null && service.linkLossOn();
                    if (success) {
                        Toast.makeText(getApplicationContext(), "Link Loss On", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "WARNING: Bluetooth is Off", Toast.LENGTH_LONG).show();
                    }
                } else {
                    boolean success = service != null && service.linkLossOff();
                    if (success) {
                        Toast.makeText(getApplicationContext(), "Link Loss Off", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "WARNING: Bluetooth is Off", Toast.LENGTH_LONG).show();
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        SwitchPreference alarmPreference = new SwitchPreference(this);
        alarmPreference.setKey(PrefUtil.ALARM_SERVICE_KEY);
        alarmPreference.setSummary("Triggers BT device sound alarm.");
        alarmPreference.setTitle("Sound Alarm");
        alarmPreference.setChecked(false);    // by default turn off
        alarmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
                public boolean onPreferenceClick(Preference preference) {
                // Click listeners run on the UI thread, so runOnUiThread runs this block at once
                // instead of posting it for later.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (((SwitchPreference) preference).isChecked()) {
                                boolean success = service != null && service.immediateAlertOn();
                                if (success) {
                                    Toast.makeText(getApplicationContext(), "Sound Alarm On", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "WARNING: Bluetooth is Off", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                boolean success = service != null && service.immediateAlertOff();
                                if (success) {
                                    Toast.makeText(getApplicationContext(), "Sound Alarm Off", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "WARNING: Bluetooth is Off", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                return true;
            }
        });

        SwitchPreference devicePollingPreference = new SwitchPreference(this);
        // This switch has no listener: it only stores its state under DEVICE_POLLING_KEY, which
        // PrefUtil.enabledDevicePolling reads with a default of false.
        devicePollingPreference.setKey(PrefUtil.DEVICE_POLLING_KEY);
        devicePollingPreference.setTitle("Bluetooth Device Polling");
        devicePollingPreference.setSummary("Enable bluetooth device polling and " +
                "notify the smartphone.");

        Preference deviceInfoPreference = new Preference(this);
        // This entry has a key but no listener, and nothing in this class changes it after it is
        // built.
        deviceInfoPreference.setKey(PrefUtil.DISTANCE_KEY);
        deviceInfoPreference.setTitle("Distance Info");
        deviceInfoPreference.setSummary("Distance between the phone and BT device.");

        Preference powerTransmitPreference = new Preference(this);
        // The broadcast receiver finds this entry by this key to rewrite its title.
        powerTransmitPreference.setKey(PrefUtil.BATTERY_POWER_SERVICE);
        powerTransmitPreference.setTitle("Transmit power");
        powerTransmitPreference.setSummary("BT current transmit power level when in a connection.");

        // dynamically add the preferences here
        rootScreen.addPreference(deviceListPreference);
        rootScreen.addPreference(lossPreference);
        rootScreen.addPreference(alarmPreference);
        rootScreen.addPreference(devicePollingPreference);
        rootScreen.addPreference(deviceInfoPreference);
        rootScreen.addPreference(powerTransmitPreference);


        return rootScreen;
    }

    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue holds the address taken from the entry values, not the display name.
            Log.d(TAG, "setOnPreferenceChangeListener: activeBtDeviceKey: " + newValue.toString());
            Log.d(TAG, "setOnPreferenceChangeListener: activeBtDeviceValue: " +
                    PrefUtil.getActiveBtDeviceEntryByValue(getApplicationContext(), newValue.toString()));

            // The placeholder address is matched without regard to case.
            if (newValue.toString().equalsIgnoreCase("xx:xx:xx:xx")) {
                Intent intent = new Intent(DashboardActivity.this, ScanActivity.class);
                startActivity(intent);
                // Returning false rejects the change, so the placeholder is not saved as the
                // active device and the title stays as it was.
                return false;
            } else {
                preference.setDefaultValue(newValue);
                // The title becomes the name saved for the chosen address in the stored device
                // map.
                preference.setTitle(PrefUtil.getBtDevices(getApplicationContext()).get(newValue));
                // Before the binding completes, onServiceConnected connects to the saved address.
                if (service != null) service.connect(newValue.toString());
            }
            // Returning true lets the ListPreference save newValue under ACTIVE_BT_DEVICE_KEY.
            return true;
        }
    }

    // SERVICE CONNECTION
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a binder of BTService's own type is accepted; for any other binder the service
            // field stays null.
            if (binder instanceof BTService.BTBinder) {
                service = ((BTService.BTBinder) binder).service();
                // connect is called without an address as soon as the service is bound.
                service.connect();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs when the bound service goes away unexpectedly; the field keeps its last
            // reference.
            service.disconnect();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding and unregistering here match the bind and register calls in onCreate.
        this.unbindService(this.serviceConnection);
        this.unregisterReceiver(this.deviceInfoUpdateReceiver);
    }

    // DeviceInfoUpdateReceiver
    private BroadcastReceiver deviceInfoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "Receive device info update broadcast ");
            if (service == null) return;
            // Both readings are taken, but only the battery value reaches the screen; the RSSI
            // value is only logged.
            Integer batPerc = service.readBattery();
            Integer rssiLevel = service.readRssi();
            Log.d(TAG, "rssiLevel: " + rssiLevel);
            Preference powerTransmitPreference = getPreferenceManager().findPreference(PrefUtil.BATTERY_POWER_SERVICE);
            // The transmit power preference is on the screen once it is built
            if (powerTransmitPreference != null) {
                // For example, a battery reading of 85 gives the title "Transmit power (85%)".
                powerTransmitPreference.setTitle("Transmit power (" + batPerc  +  "%)");
            }
        }
    };

}
