/*
 * Calls the GATT callback that the app registered to check the tracker's button and link loss.
 * setUp connects the tracker with all services and advances the main looper by 10 seconds. rings
 * counts RING_PHONE broadcasts. Two button notifications 200 ms apart ring the phone, but one
 * followed by 400 ms of quiet does not. A disconnect with status 19 rings and leaves the GATT open
 * until the next service start replaces it. A disconnect with status 22 closes the GATT without
 * ringing.
 */
package com.velrifen.bitracer.service;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackerButtonTest {

    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        knowAlarmSound();
        openDashboard();
        gatt = gatt(ADDRESS);
        connect(gatt, ALL_SERVICES);
        callback = shadowOf(gatt).getGattCallback();
        // The phone has been up for a while when the tracker is used.
        wait(Duration.ofSeconds(10));
    }

    /**
     * idleFor moves the looper clock forward as well as running due tasks, so the gaps between
     * clicks are real to the code under test.
     */
    private static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Counts every RING_PHONE broadcast sent so far in the test.
     */
    private static long rings() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.velrifen.bitracer.RING_PHONE".equals(i.getAction())).count();
    }

    @Test
    public void doubleClickRingsThePhoneAndSingleClickDoesNot() {
        BluetoothGattCharacteristic button = characteristic(gatt, "0000ffe0");
        callback.onCharacteristicChanged(gatt, button, new byte[]{1});
        // After 400 ms the click stands alone, so the next click starts a new pair instead of
        // completing this one.
        wait(Duration.ofMillis(400));
        assertEquals(0, rings());

        callback.onCharacteristicChanged(gatt, button, new byte[]{1});
        wait(Duration.ofMillis(200));
        callback.onCharacteristicChanged(gatt, button, new byte[]{1});
        // The second click, 200 ms after the first, rings at once without any idle.
        assertEquals(1, rings());
    }

    @Test
    public void linkLostByTrackerRingsAndLocalDisconnectClosesTheLink() {
        // A disconnect with status 19 rings once but does not close the GATT.
        callback.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, rings());
        assertFalse(shadowOf(gatt).isClosed());
        // The next service start (polling, reconnect) replaces the lost link with a new one.
        Robolectric.buildService(BTService.class).create().startCommand(0, 1);
        // The new start command closes the old GATT before it opens another one to the same
        // address.
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGatt again = gatt(ADDRESS);
        assertNotSame(gatt, again);

        // Status 22 on the new GATT closes it and sends no ring, so the count stays at 1.
        callback.onConnectionStateChange(again, 22, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(again).isClosed());
        assertEquals(1, rings());
    }
}
