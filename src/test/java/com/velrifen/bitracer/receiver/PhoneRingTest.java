/*
 * Checks what the RING_PHONE broadcast does, from start to end. PhoneRingOn must play the alarm,
 * looping, at the maximum music volume with the ringer set to normal, and post notification
 * 453435. Sending that notification's content intent must release the player, restore the earlier
 * volume and ringer mode, and cancel the notification. setUp registers the alarm sound with the
 * media player shadow and captures every MediaPlayer created.
 */
package com.velrifen.bitracer.receiver;

import static com.velrifen.bitracer.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PhoneRingTest {

    /**
     * Holds the most recent MediaPlayer created, set by the create listener in setUp.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        // Registers the alarm's resource URI with a 1000 ms duration so the shadow player can load
        // it.
        knowAlarmSound();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
    }

    @Test
    public void ringPhoneRingsLoudUntilTheNotificationIsTapped() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 and silent mode are the earlier state, which tapping the notification must
        // restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        app().sendBroadcast(new Intent("com.velrifen.bitracer.RING_PHONE"));
        idle();
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());
        // Ringing raises the music stream to its maximum, whatever it was before.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Notification notification = shadowOf(notifications).getNotification(453435);
        assertNotNull(notification);

        // send() delivers the PhoneRingOff broadcast, as a tap on the notification would.
        notification.contentIntent.send();
        idle();
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNull(shadowOf(notifications).getNotification(453435));
    }
}
