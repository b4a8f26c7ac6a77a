/*
 * Wraps one AudioManager taken from the context. The volume methods act on the ring stream with
 * FLAG_SHOW_UI, so the system volume panel appears, and changeSoundMode reads the current ringer
 * mode and sets the next one.
 */
package com.lornerex.controller;

import android.content.Context;
import android.media.AudioManager;

/** Changes the ring volume and cycles the ringer mode. */
public class SoundModeController {
    private AudioManager audioManager;

    public SoundModeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void volumeUp() {
        // Moves one step per call; the system keeps the volume between 0 and the stream's maximum.
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public void volumeMax() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_SHOW_UI);
    }

    public void volumeMute() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_SHOW_UI);
    }

    /** Normal, then vibrate, then silent, then normal again. */
    public void changeSoundMode() {
        // On Android N and up, switching into or out of silent without Do Not Disturb access makes
        // setRingerMode throw a SecurityException.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            // Covers silent and any other reported mode, all of which go back to normal.
            default:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
        }
    }
}
