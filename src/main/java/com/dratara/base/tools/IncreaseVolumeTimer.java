/*
 * Fades a player's volume up from zero to a maximum on a java.util.Timer thread, setting it
 * through the activity once per second. start resets the fade and replaces any running timer, each
 * tick computes a cubic ease-in value from the elapsed seconds, and the timer cancels itself once
 * the volume reaches the maximum; stop ends it early. The speaker flag picks the alarm stream over
 * the music stream.
 */
package com.dratara.base.tools;

import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.PlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IncreaseVolumeTimer {
    private static String LOG_TAG = "IncreaseVolumeTimer";

    /**
     * Seconds per tick; also the scheduling period, as tickInterval * 1000 ms.
     */
    private static int tickInterval = 1;

    private Timer timer;
    private int elapsedTime = 0;
    private float maxVolume;
    private float currentVolume = 0;
    private int duration;
    private PlayerActivity playerActivity;
    int streamType;

    public IncreaseVolumeTimer(PlayerActivity playerActivity, float maxVolume, int duration, boolean playThroughSpeaker) {
        this.playerActivity = playerActivity;
        this.maxVolume = maxVolume;
        this.duration = duration;
        this.streamType = (playThroughSpeaker) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
        //Set initial volume to current Volume
        try {
			// Volume 0 is set on the chosen stream already here, before start is called.
			playerActivity.setVolume(this.currentVolume, this.streamType);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
		}
    }

    public void setMaxVolume(float maxVolume) {
        this.maxVolume = maxVolume;
    }

    public void start() {
    	Log.d(LOG_TAG, "start()");
        // resets everything that has been accumulated by last start
        this.elapsedTime = 0;
        this.currentVolume = 0;

        // cancel a timer still running from an earlier start
        if (this.timer != null)
            this.timer.cancel();

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                elapsedTime += tickInterval;
                // With duration 10 and maxVolume 1, tick 5 gives t = 0.5 and volume 0.125, and
                // tick 10 gives 1.0, which ends the fade.
                float newVolume = calculateVolume(elapsedTime, 0, maxVolume, duration);
				try {
                    Log.d(LOG_TAG, "tick set volume: " + newVolume);
					playerActivity.setVolume(newVolume, streamType);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, e.getMessage());
				}
                currentVolume = newVolume;

                // Ticks and duration are whole seconds, so t reaches exactly 1 when elapsed time
                // equals duration; setMaxVolume during a fade changes the target from the next
                // tick on.
                if (currentVolume >= maxVolume) {
                    timer.cancel();
                }
            }
        }, 0, tickInterval * 1000);
    }

    public void stop() {
        Log.d(LOG_TAG, "stop()");
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
       
    // cubic ease-in from beginValue towards beginValue + changeInValue over duration
    private float calculateVolume(int curTime, float beginValue, float changeInValue, int duration) {
    	
    	Log.d(LOG_TAG, "calculateVolume(): currentTime: " + curTime + " beginningValue: " + beginValue + " changeInValue: " + changeInValue + " duration: " + duration);

        // The float cast keeps fractions; integer division would jump from 0 straight to full
        // volume.
        float t = (float)curTime / duration;
        return t * (changeInValue * t * t) + beginValue;
    }
}
