package com.velrifen.bitracer.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrifen.bitracer.R;

/**
 * Rings the phone on the RING_PHONE broadcast and posts the notification whose tap stops it
 * through PhoneRingOff.
 */
public class PhoneRingOn extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This does nothing while an alarm is already running.
        AlarmPlayer.getInstance(context).alarmSound(R.raw.alarm);

        PendingIntent ringOff = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PhoneRingOff.class), 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Find My Phone")
                .setContentText("Tap to stop ringing")
                .setContentIntent(ringOff)
                .build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // PhoneRingOff cancels this id.
        notificationManager.notify(453435, notification);
    }
}
