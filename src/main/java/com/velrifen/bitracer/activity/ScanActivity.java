package com.velrifen.bitracer.activity;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrifen.bitracer.PrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the Bluetooth LE devices found while the screen is shown. Choosing one stores it as a
 * tracker and brings back a new dashboard that lists it.
 */
public class ScanActivity extends ListActivity {

    private static final String TAG = ScanActivity.class.getSimpleName();

    /**
     * Addresses of the devices found, in the order of the labels in the list adapter.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);

        // Since Android 6 an LE scan finds nothing without the location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs again once the permission dialog is closed.
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        String address = addresses.get(position);
        Log.d(TAG, "Adding BT device: " + address);
        Map<String, String> devices = PrefUtil.getBtDevices(this);
        devices.put(address, adapter.getItem(position));
        PrefUtil.setBtDevices(this, devices);

        // The dashboard builds its device list in onCreate, so the old one is cleared for a new one.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // LE SCAN CALLBACK
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive on a binder thread; the list is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!addresses.contains(device.getAddress())) {
                        addresses.add(device.getAddress());
                        adapter.add((device.getName() == null) ? device.getAddress() : device.getName());
                    }
                }
            });
        }
    };
}
