/*
 * A sticky service that owns the shared BTManager and passes connect, alert and reading calls
 * through to it for clients bound via BTBinder. On creation it schedules a repeating wakeup alarm
 * that broadcasts to DeviceInfoReceiver every minute. Each start command reconnects when the
 * manager is not connected.
 */
package com.velrifen.bitracer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class BTService extends Service {

    private static final String TAG = BTService.class.getSimpleName();
    private PendingIntent deviceInfoPendingIntent;
    private AlarmManager alarmMgr;
    private BTManager btManager;

    private BTBinder myBinder = new BTBinder();

    public BTService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public class BTBinder extends Binder {

        public BTService service() {
            // Bound clients get the service instance itself and call its methods directly in the
            // same process.
            return BTService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is not read.
        if (!btManager.isConnected()) btManager.connect();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        btManager = BTManager.getInstance(this);

        // Polls the device every minute through DeviceInfoReceiver, which waits up to a minute
        // for its task.
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With request code 0 and no flags, repeated creations yield an equal PendingIntent, so
        // setRepeating replaces the earlier alarm instead of adding a second one.
        deviceInfoPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, DeviceInfoReceiver.class), 0);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1),
                TimeUnit.MINUTES.toMillis(1), deviceInfoPendingIntent);
    }

    public void connect(){
        if (btManager != null) btManager.connect();
    }

    public void connect(String macAddress){
        if (btManager != null) btManager.connect(macAddress);
    }

    public void disconnect(){
        if (btManager != null) btManager.disconnect();
    }

    /**
     * Each wrapper returns false while no manager exists, otherwise whether the manager issued the
     * write.
     */
    public boolean linkLossOn(){
        return (btManager != null && btManager.linkLossOn());
    }

    public boolean linkLossOff(){
        return (btManager != null && btManager.linkLossOff());
    }

    public boolean immediateAlertOn(){
        return (btManager != null && btManager.immediateAlertOn());
    }

    public boolean immediateAlertOff(){
        return (btManager != null && btManager.immediateAlertOff());
    }

    /**
     * Both readers return 0 when there is no manager, else the manager's reading, which is null
     * until its first read completes.
     */
    public Integer readBattery(){
        return (btManager != null)? btManager.readBattery() : Integer.valueOf(0);
    }

    public Integer readRssi(){
        return (btManager != null)? btManager.readRssi() : Integer.valueOf(0);
    }
}
