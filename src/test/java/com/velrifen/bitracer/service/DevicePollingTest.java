/*
 * Checks device polling after a tracker connects. An alarm repeating every 60,000 ms targets
 * DeviceInfoReceiver. Firing it starts BTService only once the polling switch at position 3 is on.
 * The transmit power title then shows the battery byte as a percentage. poll switches polling on,
 * fires the next scheduled alarm once and returns that title.
 */
package com.velrifen.bitracer.service;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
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

    /** Switches polling on and lets the alarm fire once; returns the transmit power title. */
    private static CharSequence poll(DashboardActivity activity) throws Exception {
        // Position 3 is the Bluetooth Device Polling switch.
        click(activity, 3);
        // peekNextScheduledAlarm leaves the alarm scheduled, and send fires its PendingIntent as
        // the alarm would.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        idle();
        return activity.getPreferenceScreen().findPreference(PrefUtil.BATTERY_POWER_SERVICE).getTitle();
    }

    @Test
    public void pollingBroadcastStartsServiceAndShowsTransmitPowerOnlyWhenSwitchedOn() throws Exception {
        DashboardActivity activity = openDashboard();
        connect(gatt(ADDRESS), ALL_SERVICES);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm exists as soon as the tracker is connected, before polling is switched on.
        assertEquals(60_000, alarm.getIntervalMs());
        assertEquals(DeviceInfoReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Clearing the started services means the next check sees only a start caused by the
        // alarm.
        shadowOf(app()).clearStartedServices();

        alarm.operation.send();
        idle();
        // Polling is still off, so the alarm fires without starting the service.
        assertNull(shadowOf(app()).getNextStartedService());

        // The byte 80, set by service("0000180f"), is shown as "80%".
        assertEquals("Transmit power (80%)", poll(activity));
        assertTrue(PrefUtil.enabledDevicePolling(activity));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BTService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pollingWithNoTrackerChosenShowsNoReading() throws Exception {
        // bindDashboard stores no tracker, so the title shows 0%.
        assertEquals("Transmit power (0%)", poll(bindDashboard()));
    }

    @Test
    public void pollingBeforeTheBatteryReadAnswersKeepsTheDashboardRunning() throws Exception {
        DashboardActivity activity = openDashboard();
        BluetoothGatt gatt = gatt(ADDRESS);
        BluetoothGattService battery = service("0000180f");
        // The null value is what produces "null%" in the title below, and the dashboard must keep
        // running.
        battery.getCharacteristics().get(0).setValue((byte[]) null); // the tracker has not answered yet
        // This service is added separately so it keeps its null value, because connect builds a
        // fresh one holding 80.
        shadowOf(gatt).addDiscoverableService(battery);
        connect(gatt, "00001802", "00001803", "0000ffe0");
        assertEquals("Transmit power (null%)", poll(activity));
    }
}
