/*
 * Reads and writes app settings in the default shared preferences of the application context, so
 * callers share one store whichever Context they pass. The switch keys are read as booleans that
 * default to false. Battery and RSSI readings are stored as strings that default to "0". Known
 * Bluetooth devices are kept as one JSON object string that maps each address to a display name.
 * getBtDevices always appends a placeholder entry, and setBtDevices always removes it before
 * saving, so a map read, edited and written back does not store it.
 */
package com.velrifen.bitracer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefUtil {

    private static final String TAG = PrefUtil.class.getSimpleName();


    /**
     * These keys are also set on the switches in DashboardActivity, so each switch stores its
     * state under the same name that the matching getter here reads.
     */
    public static final String LINK_LOSS_SERVICE_KEY = "link_loss_service_key";
    public static final String ALARM_SERVICE_KEY = "alarm_service_key";
    public static final String DEVICE_POLLING_KEY = "device_polling_key";

    public static final String ACTIVE_BT_DEVICE_KEY = "active_bt_device_key";

    public static final String BATTERY_LEVEL = "battery_level";
    public static final String RSSI_LEVEL = "rssi_level";
    public static final String BATTERY_POWER_SERVICE = "battery_power_service_key";
    public static final String DISTANCE_KEY ="distance_key";

    public static final String BT_DEVICES = "bt_devices";

    /**
     * Returns false when the link loss switch has never stored a value.
     */
    public static Boolean linkLossService(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getBoolean(LINK_LOSS_SERVICE_KEY, false);
    }

    public static Boolean alarmService(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getBoolean(ALARM_SERVICE_KEY, false);
    }

    public static Boolean enabledDevicePolling(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getBoolean(DEVICE_POLLING_KEY, false);
    }

    public static void setBatteryLevel(final Context context, final String battLevel) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // commit writes synchronously, so the caller waits until the value is stored; its boolean
        // result is not used.
        settings.edit().putString(BATTERY_LEVEL, battLevel).commit();
    }

    public static String getBatteryLevel(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Falls back to "0" when no battery reading has been saved yet.
        return settings.getString(BATTERY_LEVEL, "0");
    }

    public static void setRssiLevel(final Context context, final String rssiLevel) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        settings.edit().putString(RSSI_LEVEL, rssiLevel).commit();
    }

    public static String getRssiLevel(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getString(RSSI_LEVEL, "0");
    }


    public static String getActiveBtDeviceKey(final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns null until a device has been chosen in the list on the dashboard.
        return settings.getString(ACTIVE_BT_DEVICE_KEY, null);
    }

    /**
     * The argument is a device address (a map key) and the result is the display name stored for
     * it, or null when the address is not in the map.
     */
    public static String getActiveBtDeviceEntryByValue(final Context context, String value) {
        final Map<String, String> deviceValues = getBtDevices(context);
        return deviceValues.get(value);
    }

    public static void setBtDevices(final Context context, final Map<String, String> devices) {
        // This changes the caller's map: the placeholder address is removed so that it is never
        // written to storage.
        devices.remove("xx:xx:xx:xx");
        // Each address-to-name pair becomes one field of the JSON object, which is saved as a
        // single string.
        JSONObject jsonObject = new JSONObject(devices);
        String jsonString = jsonObject.toString();

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        settings.edit().putString(PrefUtil.BT_DEVICES, jsonString).commit();
    }

    public static Map<String, String> getBtDevices(final Context context) {
        Map<String, String> outputMap = new HashMap<>();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A null string means nothing has been saved, and the map then holds only the placeholder.
        String jsonString = settings.getString(PrefUtil.BT_DEVICES, null);
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Each value is read back as a String, matching the string names that
                    // setBtDevices wrote.
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch (JSONException e) {
                // On a parse error the entries read before the error stay in the map and the rest
                // are lost; the placeholder is still added below.
                Log.d(TAG, "Error in parsing BT_DEVICES in SharedPreference!");
            }
        }
        // Placeholder entry that opens the scan screen
        outputMap.put("xx:xx:xx:xx", "Add");
        // A new HashMap is built on each call. For example, one saved device gives two entries:
        // that device and the placeholder.
        return outputMap;
    }

}
