/*
 * Stops the shared alarm sound and removes the notification with id 453435 when this receiver's
 * broadcast arrives.
 */
package com.velrifen.bitracer.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneRingOff extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmPlayer player = AlarmPlayer.getInstance(context);
        player.stopAlarm();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel only removes a notification that was posted with this same id.
        notificationManager.cancel(453435);
    }
}
