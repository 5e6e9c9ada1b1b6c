/*
 * Checks that a boot-completed broadcast starts BTService, and that the service opens a GATT to
 * the saved active tracker once its start command runs.
 */
package com.velrifen.bitracer.receiver;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.velrifen.bitracer.PrefUtil;
import com.velrifen.bitracer.service.BTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectBTTest {

    @Before
    public void setUp() throws Exception {
        resetSingletons();
    }

    @Test
    public void bootStartsServiceWhichReconnectsToSavedTracker() {
        // Only the active tracker's address is stored, and reconnecting needs no device map.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(PrefUtil.ACTIVE_BT_DEVICE_KEY, ADDRESS).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BTService.class.getName(), started.getComponent().getClassName());
        // The broadcast only records the service start, so no GATT exists yet.
        assertNull(gatt(ADDRESS));
        // Creating the service and running its start command by hand is what opens the connection.
        Robolectric.buildService(BTService.class, started).create().startCommand(0, 1);
        assertNotNull(gatt(ADDRESS));
    }
}
