package com.velrifen.bitracer.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.velrifen.bitracer.PrefUtil;

/**
 * Process-wide singleton that owns the single BluetoothGatt handle and its callback. Every GATT
 * operation for the active device goes through it.
 */
public class BTManager {

    private static final String TAG = BTManager.class.getSimpleName();

    // Alert levels
    public final static int NO_ALERT = 0;
    /**
     * These values are written as a single unsigned byte to the alert level characteristic.
     */
    public final static int MEDIUM_ALERT = 1;
    public final static int HIGH_ALERT = 2;


    private static BTManager instance;
    // Bluetooth variables
    private Context context;
    private BluetoothGatt bluetoothGatt = null;
    private BTGattCallback btGattCallback;


    private BTManager(Context context) {
        this.context = context;
        btGattCallback = new BTGattCallback(context);
    }

    /**
     * This is not synchronized, and the first caller's context is kept for the life of the
     * singleton.
     */
    public static BTManager getInstance(Context context) {
        if (instance == null) {
            instance = new BTManager(context);
        }
        return instance;
    }

    /**
     * True whenever the callback reports no connection, including before any connect attempt.
     */
    public boolean bluetoothOff() {
        return (btGattCallback != null && !btGattCallback.isConnected());
    }

    /**
     * Requires both a GATT handle and a connected callback.
     */
    public boolean isConnected() {
        return (bluetoothGatt != null && (btGattCallback != null && btGattCallback.isConnected()));
    }

    /**
     * Uses the saved active device address. Nothing happens when no address is saved.
     */
    public void connect() {
        if (bluetoothGatt == null) {
            // Connect GATT
            Log.d(TAG, "connect() - connecting GATT");
            String activeBtDeviceKey = PrefUtil.getActiveBtDeviceKey(context);
            Log.d(TAG, "connect() - connecting to " + activeBtDeviceKey);
            if (activeBtDeviceKey != null) {
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(activeBtDeviceKey);
                // With autoConnect true, Android keeps waiting in the background for the device to
                // come into range instead of failing fast.
                bluetoothGatt = bluetoothDevice.connectGatt(context, true, btGattCallback);
            }
        } else if (!btGattCallback.isConnected()) {
            // Connect GATT
            Log.d(TAG, "connect() - connecting GATT");
            String activeBtDeviceKey = PrefUtil.getActiveBtDeviceKey(context);
            Log.d(TAG, "connect() - connecting to " + activeBtDeviceKey);
            if (activeBtDeviceKey != null) {
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(activeBtDeviceKey);
                // The handle from a dropped connection is closed and replaced by a new connectGatt
                // call rather than reused.
                bluetoothGatt.close();
                bluetoothGatt = bluetoothDevice.connectGatt(context, true, btGattCallback);
            }
        } else { // Already connected: discover the services again
            Log.d(TAG, "connect() - discovering services");
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Connects to an explicit address. An existing handle to the same address is not replaced,
     * only asked to rediscover its services; one to another device is closed first.
     */
    public void connect(String macAddress){
        if (bluetoothGatt != null && !bluetoothGatt.getDevice().getAddress().equals(macAddress)) {
            disconnect();
        }
        if (bluetoothGatt == null) {
            // Connect GATT
            Log.d(TAG, "connect() - connecting GATT");
            Log.d(TAG, "connect() - connecting to " + macAddress);
            if (macAddress != null) {
                BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
                bluetoothGatt = bluetoothDevice.connectGatt(context, true, btGattCallback);
            }
        } else { // GATT already exists: discover the services again
            Log.d(TAG, "connect() - discovering services");
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Requires an earlier connect. Clearing the handle makes the next connect() build a new one.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public boolean immediateAlertOn() {
        // Check if there is service available
        boolean status = false;
        if (bluetoothGatt != null && btGattCallback != null && btGattCallback.getImmediateAlertService() != null) {
            if (btGattCallback.getImmediateAlertService().getCharacteristics() != null
                    && btGattCallback.getImmediateAlertService().getCharacteristics().size() != 0) {
                // GATT Alert Level characteristic: turn on alert sound
                BluetoothGattCharacteristic alertLevelCharacteristic =
                        btGattCallback.getImmediateAlertService().getCharacteristics().get(0);
                // Each alert method writes to the first characteristic of its service. It returns
                // false while discovery has not found that service yet, or without a GATT handle.
                alertLevelCharacteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                bluetoothGatt.writeCharacteristic(alertLevelCharacteristic);
                status = true;
            }
        }
        return status;
    }

    public boolean immediateAlertOff() {
        boolean status = false;
        if (bluetoothGatt != null && btGattCallback != null && btGattCallback.getImmediateAlertService() != null) {
            if (btGattCallback.getImmediateAlertService().getCharacteristics() != null
                    && btGattCallback.getImmediateAlertService().getCharacteristics().size() != 0) {
                // GATT Alert Level characteristic: turn off alert sound
                BluetoothGattCharacteristic alertLevelCharacteristic =
                        btGattCallback.getImmediateAlertService().getCharacteristics().get(0);
                alertLevelCharacteristic.setValue(NO_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                bluetoothGatt.writeCharacteristic(alertLevelCharacteristic);
                status = true;
            }
        }
        return status;
    }

    /**
     * Same write pattern as the immediate alert, aimed at the link loss service.
     */
    public boolean linkLossOn() {
        boolean status = false;
        // Check if there is service available
        if (bluetoothGatt != null && btGattCallback != null && btGattCallback.getLinkLossService() != null) {
            if (btGattCallback.getLinkLossService().getCharacteristics() != null
                    && btGattCallback.getLinkLossService().getCharacteristics().size() != 0) {
                // GATT Alert Level characteristic: turn on alert sound
                BluetoothGattCharacteristic alertLevelCharacteristic =
                        btGattCallback.getLinkLossService().getCharacteristics().get(0);
                alertLevelCharacteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                bluetoothGatt.writeCharacteristic(alertLevelCharacteristic);
                status = true;
            }
        }
        return status;
    }

    public boolean linkLossOff() {
        boolean status = false;
        if (bluetoothGatt != null && btGattCallback != null && btGattCallback.getLinkLossService() != null) {
            if (btGattCallback.getLinkLossService().getCharacteristics() != null
                    && btGattCallback.getLinkLossService().getCharacteristics().size() != 0) {
                // GATT Alert Level characteristic: turn off alert sound
                BluetoothGattCharacteristic alertLevelCharacteristic =
                        btGattCallback.getLinkLossService().getCharacteristics().get(0);
                alertLevelCharacteristic.setValue(NO_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                bluetoothGatt.writeCharacteristic(alertLevelCharacteristic);
                status = true;
            }
        }
        return status;
    }

    /**
     * The read is asynchronous, so this returns the value cached from an earlier read, or null
     * before the first read completes. It returns 0 when no battery characteristic or no GATT handle
     * is known.
     */
    public Integer readBattery() {
        Integer batteryPerc = 0;
        if (bluetoothGatt != null && btGattCallback != null && btGattCallback.getBatteryCharacteristic() != null) {
            bluetoothGatt.readCharacteristic(btGattCallback.getBatteryCharacteristic());
            batteryPerc = btGattCallback.getBatteryPerc();
        }
        return batteryPerc;
    }

    /**
     * Same asynchronous pattern: returns the previous RSSI in dBm, or null before any read
     * completes. Without a GATT handle nothing is read.
     */
    public Integer readRssi() {
        if (bluetoothGatt != null) bluetoothGatt.readRemoteRssi();
        return btGattCallback.getRssiLevel();
    }
}
