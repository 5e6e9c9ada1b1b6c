package com.velrifen.bitracer.service;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.velrifen.bitracer.PrefUtil;
import com.velrifen.bitracer.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DevicePollingTest {

    @Before
    public void setUp() throws Exception {
        resetSingletons();
    }

    @Test
    public void pollingBroadcastStartsServiceAndShowsTransmitPowerOnlyWhenSwitchedOn() throws Exception {
        DashboardActivity activity = openDashboard();
        connect(gatt(ADDRESS), ALL_SERVICES);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60_000, alarm.getIntervalMs());
        assertEquals(DeviceInfoReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(app()).clearStartedServices();

        alarm.operation.send();
        idle();
        assertNull(shadowOf(app()).getNextStartedService());

        click(activity, 3);
        assertTrue(PrefUtil.enabledDevicePolling(activity));
        alarm.operation.send();
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BTService.class.getName(), started.getComponent().getClassName());
        assertEquals("Transmit power (80%)",
                activity.getPreferenceScreen().findPreference(PrefUtil.BATTERY_POWER_SERVICE).getTitle());
    }
}
