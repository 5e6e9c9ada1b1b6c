/*
 * A background task that first makes sure BTService is started, which reconnects when needed, and
 * then broadcasts device_info_update so listeners can refresh their device readings.
 */
package com.velrifen.bitracer.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

class BTInfoTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = BTInfoTask.class.getSimpleName();
        private Context context;

        BTInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Make sure that the bt service is running...
            Intent btIntent = new Intent(context, BTService.class);
            // Starting a running service only redelivers onStartCommand, which calls connect when
            // the manager is not connected.
            context.startService(btIntent);

            Log.d(TAG,"BTInfoTask in progress...");
            // Broadcast a device info update
            context.sendBroadcast(new Intent("device_info_update"));
            Log.d(TAG,"BTInfoTask done...");
            // It returns no result; callers only wait for it to finish.
            return null;
        }

    }
