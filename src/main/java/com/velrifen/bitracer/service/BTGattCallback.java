/*
 * Receives GATT events for the device BTManager connects to and keeps their results for later
 * polling: the connection flag, the immediate-alert and link-loss services, the battery
 * characteristic with its last value, and the last RSSI. After a connection succeeds, it runs
 * service discovery, which requires all four services by UUID prefix. It then enables button
 * notifications by writing a descriptor, and that write's callback reads the battery. Two button
 * notifications within 300 ms, or a disconnect with status 19, broadcast RING_PHONE. A device
 * missing any service is closed and reported as not supported.
 */
package com.velrifen.bitracer.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

class BTGattCallback extends BluetoothGattCallback {

    private static final String TAG = BTGattCallback.class.getSimpleName();
    // Double click
    private static final long DELAY_DOUBLE_CLICK = 300L;
    /**
     * The pending single-click task, replaced on each first click and cancelled when a second
     * click arrives in time.
     */
    private Runnable singleClickRunnable;
    private boolean connected;
    private Context context;
    private Handler handler;
    /**
     * The elapsedRealtime of the last unpaired click; it is reset to 0 after a double click, so a
     * third quick click starts a new pair instead of pairing again.
     */
    private long lastChange;
    private BluetoothGattService immediateAlertService;
    private BluetoothGattService linkLossService;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Both stay null until the first battery read or RSSI read completes.
     */
    private Integer batteryPerc;
    private  Integer rssiLevel;
    /**
     * Matched with startsWith against UUID.toString(), which is lowercase, so the prefixes must be
     * lowercase hex.
     */
    public static final String IMMEDIATE_ALERT_PREFIX = "00001802";
    public static final String LINK_LOSS_PREFIX = "00001803";
    // Button prefix
    public static final String CLICK_PREFIX = "0000ffe0";
    // Battery service prefix
    public static final String BATTERY_PREFIX = "0000180f";


    BTGattCallback(Context context) {
        // new Handler() binds to the Looper of the constructing thread, so the callback must be
        // created on a thread that has one.
        this.handler = new Handler();
        this.context = context;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange() status => " + status);
        Log.d(TAG, "onConnectionStateChange() newState => " + newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Once connected, discover the services
            Log.d(TAG, "onConnectionStateChange() newState => " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                // Set as soon as the link is up, before discovery has finished or confirmed the
                // services.
                connected = true;
            }
        }
        // Any disconnection, whatever its status, ends the connection. Only the local one below
        // closes the handle; after another, autoConnect keeps waiting for the device.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
        }
        // Connection terminated by the local host (status 22)
        if (status == 22
                && newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(TAG,"onConnectionStateChange() disconnected.");
            // Close GATT connection
            gatt.disconnect();
            gatt.close();
            connected = false;
        }

        // Connection terminated by the remote device (status 19): ring the phone
        if (status == 19
                && newState == BluetoothProfile.STATE_DISCONNECTED) {
            context.sendBroadcast(new Intent("com.velrifen.bitracer.RING_PHONE"));
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.d(TAG, "onReadRemoteRssi() rssi => " + rssi + "dbm");
        rssiLevel = rssi;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered()");
        // An RSSI read is requested on every discovery callback, even a failed one.
        gatt.readRemoteRssi();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            boolean immediateAlertExist = false;
            boolean linkLossExist = false;
            boolean batteryServiceExist = false;
            boolean buttonExist = false;
            BluetoothGattService buttonService = null;
            // Loop through available GATT Services
            List<BluetoothGattService> gattServices = gatt.getServices();
            // If several services share a prefix, the last one in the list wins.
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().startsWith(IMMEDIATE_ALERT_PREFIX)) {
                    immediateAlertExist = true;
                    immediateAlertService = gattService;
                }
                if (gattService.getUuid().toString().startsWith(LINK_LOSS_PREFIX)) {
                    linkLossExist = true;
                    linkLossService = gattService;
                }
                if (gattService.getUuid().toString().startsWith(BATTERY_PREFIX)) {
                    batteryServiceExist = true;
                    // The first characteristic of the battery service is taken as the level to
                    // read.
                    batteryCharacteristic = gattService.getCharacteristics().get(0);
                }
                if (gattService.getUuid().toString().startsWith(CLICK_PREFIX)) {
                    buttonExist = true;
                    buttonService = gattService;
                }
            }
            // A missing service of any of the four kinds drops the connection, so isConnected()
            // returns to false.
            if (!immediateAlertExist || !linkLossExist
                    || !batteryServiceExist || !buttonExist) {
                // Close GATT connection
                gatt.disconnect();
                gatt.close();
                connected = false;
                context.sendBroadcast(new Intent("bt_device_not_supported"));
            } else {
                // The first characteristic and its first descriptor of the button service are used
                // as the notification switch.
                BluetoothGattCharacteristic buttonCharacteristic = buttonService.getCharacteristics().get(0);
                BluetoothGattDescriptor buttonDescriptor = buttonCharacteristic.getDescriptors().get(0);
                gatt.setCharacteristicNotification(buttonCharacteristic, true);
                buttonDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Its completion triggers onDescriptorWrite, which continues the setup chain with
                // the battery read.
                gatt.writeDescriptor(buttonDescriptor);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite()");
        // Runs after every descriptor write, whatever its status.
        gatt.readCharacteristic(batteryCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged()");
        final long currTime = SystemClock.elapsedRealtime();
        // Check if detect double click
        if (lastChange + DELAY_DOUBLE_CLICK > currTime) {
            Log.d(TAG, "onCharacteristicChanged() - double click");
            lastChange = 0L;
            handler.removeCallbacks(singleClickRunnable);
            context.sendBroadcast(new Intent("com.velrifen.bitracer.RING_PHONE"));
        } else { // The click is a simple click
            lastChange = currTime;
            singleClickRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onCharacteristicChanged() - simple click");
                }
            };
            handler.postDelayed(singleClickRunnable, DELAY_DOUBLE_CLICK);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead()" + characteristic.getValue()[0] + "%");
        // The first byte is a signed Java byte, so raw values 0 to 127 come through as they are,
        // for example 0x64 gives 100, while raw values above 127 turn negative.
        batteryPerc = (int) characteristic.getValue()[0];
   }

    public BluetoothGattService getImmediateAlertService() {
        return immediateAlertService;
    }

    public BluetoothGattService getLinkLossService() {
        return linkLossService;
    }

    public BluetoothGattCharacteristic getBatteryCharacteristic() {
        return batteryCharacteristic;
    }

    public Integer getBatteryPerc() {
        return batteryPerc;
    }

    public Integer getRssiLevel() {
        return rssiLevel;
    }

    /**
     * True from STATE_CONNECTED until any disconnect, a local close or an unsupported device.
     */
    public boolean isConnected() {
        return connected;
    }

}
