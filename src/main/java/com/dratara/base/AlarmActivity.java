/*
 * Shows a ringing alarm and plays its station through PlayerService. onCreate parses the alarm
 * JSON from the intent and fills in the time and station. It then sends the play and foreground
 * commands and starts the volume timer with the alarm's target volume. Stop ends the timer,
 * releases the player, leaves the foreground with the next-alarm flag set, and finishes. Player
 * callbacks only touch the now-playing line: stream titles replace it, and errors show a fixed
 * message.
 */
package com.dratara.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerResponseReceiver;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.IncreaseVolumeTimer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of a ringing alarm. The "alarm" extra holds the alarm's JSON as Alarms keeps it, with
 * its "stream" (a station as the station list serves it), "volume" and "playThroughSpeaker". The
 * station plays from silence, fading in to the alarm's volume; stop schedules the next alarm.
 */
public class AlarmActivity extends PlayerActivity {

    private static String logTag = "AlarmActivity";
    /**
     * The seconds the volume takes to rise to the alarm's volume.
     */
    private static int FADE_IN_SECONDS = 30;

    private IncreaseVolumeTimer increaseVolumeTimer;
    private TextView tvNowPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        tvNowPlaying = findViewById(R.id.tvNowPlaying);
        findViewById(R.id.bStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm();
            }
        });

        try {
            // A missing "stream", "time", "title" or "urls" key throws JSONException, which the
            // catch below handles by closing the screen.
            JSONObject alarm = new JSONObject(getIntent().getStringExtra("alarm"));
            JSONObject stream = alarm.getJSONObject("stream");
            String time = Alarms.getFormattedTime(this, alarm.getString("time"));
            ((TextView)findViewById(R.id.tvTime)).setText(time);
            ((TextView)findViewById(R.id.tvStation)).setText(stream.getString("title"));

            // The same flag goes to play and to the timer, so both use one audio stream; it is
            // false when the key is absent.
            boolean playThroughSpeaker = alarm.optBoolean("playThroughSpeaker", false);
            // Playback starts at 0f so the alarm begins silent and the timer raises it.
            play(stream.getJSONArray("urls"), 0f, playThroughSpeaker);
            startForeground(stream.getString("title"), time);
            // A missing "volume" means 1, full volume; the double is narrowed to float for the
            // timer.
            increaseVolumeTimer = new IncreaseVolumeTimer(this, (float)alarm.optDouble("volume", 1),
                    FADE_IN_SECONDS, playThroughSpeaker);
            increaseVolumeTimer.start();
        } catch (JSONException e) {
            Log.e(logTag, "onCreate() error: " + e.getMessage());
            finish();
        }
    }

    private void stopAlarm() {
        // The timer is still null when parsing failed before it was built.
        if (increaseVolumeTimer != null) {
            increaseVolumeTimer.stop();
        }
        release();
        // Passing true makes PlayerService schedule the next enabled alarm, or cancel the pending
        // one if none is enabled.
        stopForeground(true);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Also stops the timer when the screen closes without Stop, such as after a parse error or
        // when the system destroys it.
        if (increaseVolumeTimer != null) {
            increaseVolumeTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
    }

    @Override
    public void onPlayerError(PlayerResponseReceiver.PLAYER_ERROR_TYPE errorType) {
        // The error type is not used; every error shows the same text.
        tvNowPlaying.setText(getString(R.string.alarmActivity_error));
    }

    @Override
    public void onAudioUrlChanged(String url) {
    }

    @Override
    public void onMetaDataReceived(String streamtitle) {
        tvNowPlaying.setText(streamtitle);
    }

    @Override
    public void onNoMetaDataReceived() {
    }
}
