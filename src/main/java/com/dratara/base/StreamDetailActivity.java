/*
 * Opens a station preview: it reads the station JSON, shows its title, genre and country, and
 * plays its URLs at full volume. The sleep timer spinner is filled only when the intent asks for
 * it; otherwise it is hidden. confirm relies on that visibility to decide whether to add the
 * minutes to the result, which returns the unchanged station string with RESULT_OK.
 */
package com.dratara.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerResponseReceiver;
import com.dratara.base.player.PlayerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a station of the list and plays it as a preview. Confirm returns the "stream" as the
 * result, with the chosen "sleeptimerMinutes" when the sleep timer spinner shows.
 */
public class StreamDetailActivity extends PlayerActivity {

    private static String logTag = "StreamDetailActivity";
    public static final String SHOW_SLEEPTIMER_SPINNER_INTENT_KEY = "showSleeptimerSpinner";

    private String stream;
    private Spinner spSleeptimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_detail);
        // Kept as the raw string so confirm can return it exactly as received, even if parsing
        // below fails.
        stream = getIntent().getStringExtra("stream");

        spSleeptimer = findViewById(R.id.spSleeptimer);
        // The default is false, which hides the spinner, so the result then carries only "stream".
        if (getIntent().getBooleanExtra(SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)) {
            // Each entry of sleeptimer_minutes must be an integer string, because confirm parses
            // the selected one with Integer.parseInt.
            spSleeptimer.setAdapter(ArrayAdapter.createFromResource(this, R.array.sleeptimer_minutes,
                    android.R.layout.simple_spinner_item));
        } else {
            spSleeptimer.setVisibility(View.GONE);
        }
        findViewById(R.id.bConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        try {
            JSONObject jsonStream = new JSONObject(stream);
            ((TextView)findViewById(R.id.tvName)).setText(jsonStream.getString("title"));
            ((TextView)findViewById(R.id.tvCategory)).setText(jsonStream.getString("genre"));
            ((TextView)findViewById(R.id.tvCountry)).setText(jsonStream.getString("country"));

            // The preview plays at volume 1f; the speaker flag comes from the intent and defaults
            // to false.
            play(jsonStream.getJSONArray("urls"), 1f, getIntent().getBooleanExtra("playThroughSpeaker", false));
        } catch (JSONException e) {
            // On a parse error the screen stays open with no preview, and confirm still returns
            // the raw string.
            Log.e(logTag, "onCreate() error: " + e.getMessage());
        }
    }

    private void confirm() {
        // Stops the preview before the result goes back to the caller.
        release();
        Intent result = new Intent();
        result.putExtra("stream", stream);
        if (spSleeptimer.getVisibility() == View.VISIBLE) {
            // For example, a selected entry "30" puts the int 30 under "sleeptimerMinutes".
            result.putExtra("sleeptimerMinutes", Integer.parseInt(spSleeptimer.getSelectedItem().toString()));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
    }

    @Override
    public void onPlayerError(PlayerResponseReceiver.PLAYER_ERROR_TYPE errorType) {
    }

    @Override
    public void onAudioUrlChanged(String url) {
    }

    @Override
    public void onMetaDataReceived(String streamtitle) {
    }

    @Override
    public void onNoMetaDataReceived() {
    }
}
