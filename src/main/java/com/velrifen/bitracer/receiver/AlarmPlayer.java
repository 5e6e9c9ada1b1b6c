/*
 * Plays a looping sound resource at full volume and stops it, through one shared instance per
 * process. startTime doubles as the playing flag: -1 means idle, and any other value means a sound
 * was started. Before playing, it saves the music stream volume and ringer mode, then raises the
 * volume to its maximum and sets the ringer to normal. Stopping restores the saved values. Every
 * public entry point is synchronized on the instance, so start and stop from different receivers
 * run one at a time.
 */
package com.velrifen.bitracer.receiver;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

class AlarmPlayer {
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no alarm is running; otherwise it holds the System.currentTimeMillis() value taken
     * when playback was set up.
     */
    private long startTime = -1;
    private static AlarmPlayer instance;
    /**
     * The volume and ringer mode saved before the alarm raised them; -1 means nothing is saved, so
     * abandonAudioFocus leaves that setting alone.
     */
    private int currentVolume = -1;
    private int currentRingerMode = -1;

    private AlarmPlayer(Context context) {
        this.context = context;
    }

    /**
     * Lazy creation with a double check; only the Context passed on the first call is kept, and
     * later contexts are ignored.
     */
    static AlarmPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmPlayer.class) {
                if (instance == null) {
                    instance = new AlarmPlayer(context);
                }
            }
        }
        return instance;
    }

    /**
     * -1 is the stop signal; any other value is taken as a resource id to start.
     */
    public synchronized void alarmSound(final int resourceIdentifier) {
        if (resourceIdentifier != -1) {
            startAlarm(resourceIdentifier);
        } else {
            stopAlarm();
        }
    }

    public synchronized void startAlarm(int resId) {
        // A start while a sound is already playing is ignored, so the first sound keeps looping.
        if (startTime == -1) { // Make sure the alarm is not already started
            mediaPlayer = getMediaPlayer(resId); // Start the sound loop
            if (mediaPlayer == null) {
                throw new RuntimeException("Failed to create media player ");
            } else {
                mediaPlayer.start();
            }
        }
    }

    private MediaPlayer getMediaPlayer(final int resId) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAlarm();
        }
        requestAudioFocus();
        // Set before creating the player so that stopAlarm, guarded by startTime, will tear it
        // down.
        startTime = System.currentTimeMillis();
        mediaPlayer = MediaPlayer.create(context, resId);
        mediaPlayer.setVolume(1.0f, 1.0f); // Max volume
        mediaPlayer.setLooping(true); // Set looping
        return mediaPlayer;
    }

    public synchronized void stopAlarm() {
        // Guarded by startTime, so a second stop, or a stop with nothing playing, changes nothing.
        if (startTime != -1) {
            startTime = -1;
            if (mediaPlayer != null) {
                mediaPlayer.stop(); // Stop the loop
                mediaPlayer.release();
                mediaPlayer = null;
            }
            abandonAudioFocus();
        }
    }

    public synchronized long getStartTime() {
        return startTime;
    }
    /**
     * Records the current music volume and ringer mode before overwriting them, so it must run
     * before playback for stopAlarm to restore them; it always returns false.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentRingerMode = audioManager.getRingerMode();
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0 /* no flags */);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        return false;
    }

    /**
     * Restores only what was saved, then resets each value to -1, so calling it again is a no-op.
     */
    private boolean abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (currentVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0 /* no flags */);
            currentVolume = -1;
        }
        if (currentRingerMode != -1) {
            audioManager.setRingerMode(currentRingerMode);
            currentRingerMode = -1;
        }

        return false;
    }
}
