/*
 * An alarm-driven receiver: when device polling is enabled in preferences, it runs a BTInfoTask
 * and holds onReceive until that task finishes or a minute passes.
 */
package com.velrifen.bitracer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrifen.bitracer.PrefUtil;

import java.util.concurrent.TimeUnit;

public class DeviceInfoReceiver extends BroadcastReceiver {

    private static final String TAG = DeviceInfoReceiver.class.getSimpleName();

    public DeviceInfoReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean enabledPolling = PrefUtil.enabledDevicePolling(context);
        Log.d(TAG, "enabledPolling: " + enabledPolling );
        if (enabledPolling) {
            Log.d(TAG, "Executing BTInfoTask");
            BTInfoTask btInfoTask = new BTInfoTask(context);
            btInfoTask.execute();
            try {
                // get blocks the receiving thread until the task ends; a timeout, interruption or
                // task failure is only printed, and nothing is retried.
                btInfoTask.get(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
