/*
 * Saves the music stream volume read from AudioManager, at construction and on each update(), and
 * writes it back through PlayerActivity.setSystemVolume when restore() is called.
 */
package com.dratara.base.player;

import android.media.AudioManager;
import android.util.Log;

public class VolumeBackup {

    private static String TAG = "VolumeBackup";
    private int savedVolume = 0;
    private AudioManager audioManager;

    public VolumeBackup(AudioManager audioManager){
        this.audioManager = audioManager;
        update();
    }

    public void update(){
        // TODO make it sync with system volume (audioManager / volumeChangeReceiver)
        Log.d(TAG, "update systemVolume: "+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Reads STREAM_MUSIC only, so other streams are neither saved nor restored.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void restore(PlayerActivity playerActivity){
        Log.d(TAG, "restore systemVolume: "+savedVolume);
        // Restores the value saved at construction or by the latest update().
        playerActivity.setSystemVolume(savedVolume, false);
    }
}
