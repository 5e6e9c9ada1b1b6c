/*
 * Keeps the Bluetooth link alive when broadcast to: it starts BTService and may ask the shared
 * BTManager to connect. Because bluetoothOff() is true whenever the callback reports not
 * connected, connect is reached here only when the callback reports connected but the manager
 * holds no GATT handle.
 */
package com.velrifen.bitracer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrifen.bitracer.service.BTManager;
import com.velrifen.bitracer.service.BTService;

public class ReconnectBT extends BroadcastReceiver {
    private static final String TAG = ReconnectBT.class.getSimpleName();

    public ReconnectBT() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "ReconnectBT invoked...");

        // Make sure that the bt service is running...
        Intent btIntent = new Intent(context, BTService.class);
        // If the service is already running, this only triggers onStartCommand again, and that
        // also calls connect when not connected.
        context.startService(btIntent);

        BTManager btManager = BTManager.getInstance(context);
        if (!btManager.bluetoothOff()) {
            Log.d(TAG, "bluetoothOff: false ");
            if (!btManager.isConnected()) {
                Log.d(TAG, "btManager NOT CONNECTED ");
                btManager.connect();
            }
        }
    }
}
