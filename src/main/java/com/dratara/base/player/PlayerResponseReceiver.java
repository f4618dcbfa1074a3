/*
 * Receives the player's result broadcasts and turns each into one call on the receiving context,
 * provided that context implements IPlayerActivity. The integer "type" extra selects the call, and
 * the other key constants name the extras each type carries.
 */
package com.dratara.base.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PlayerResponseReceiver extends BroadcastReceiver {

    /**
     * Values of the RESPONSE_TYPE_KEY extra. A missing extra reads as 0, which matches none, so
     * the broadcast is ignored.
     */
    public static final int RESPONSE_TYPE_STATE_CHANGED         = 1;
    public static final int RESPONSE_TYPE_ERROR                 = 2;
    public static final int RESPONSE_TYPE_AUDIO_URL_CHANGED     = 3;
    public static final int RESPONSE_TYPE_METADATA_RECEIVED     = 4;
    public static final int RESPONSE_TYPE_NO_METADATA_RECEIVED  = 5;

    // Broadcast constants
    public static final String ACTION_RESP = "com.bedr-radio.app.intent.action.player.MESSAGE_PROCESSED";
    public static final String RESPONSE_TYPE_KEY                = "type";
    public static final String RESPONSE_STATE_CHANGED_KEY       = "state";
    public static final String RESPONSE_AUDIO_URL_CHANGED_KEY   = "url";
    public static final String RESPONSE_METADATA_STREAMTITLE_KEY   = "streamtitle";

    private static String TAG = "PlayerResponseReceiver";


    /**
     * FORBIDDEN is chosen only when the "forbidden" boolean extra is true; anything else becomes
     * UNKNOWN.
     */
    public enum PLAYER_ERROR_TYPE {
        UNKNOWN,
        FORBIDDEN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive()");
        // Callback call
        if(context instanceof IPlayerActivity){

            IPlayerActivity activity = (IPlayerActivity)context;

            int type = intent.getIntExtra(RESPONSE_TYPE_KEY, 0);
            if(type == RESPONSE_TYPE_STATE_CHANGED){

                // The state extra is read back as a serialized PlayerState enum value; a missing
                // extra yields null and is passed on as such.
                PlayerService.PlayerState state = (PlayerService.PlayerState)intent.getSerializableExtra(RESPONSE_STATE_CHANGED_KEY);
                activity.onPlayerStateChanged(state);

            }
            else if(type == RESPONSE_TYPE_ERROR){

                // This key is a literal rather than one of the constants above, so senders must
                // use exactly "forbidden".
                boolean forbidden = intent.getBooleanExtra("forbidden", false);
                activity.onPlayerError(forbidden ? PLAYER_ERROR_TYPE.FORBIDDEN : PLAYER_ERROR_TYPE.UNKNOWN);

            }
            else if(type == RESPONSE_TYPE_AUDIO_URL_CHANGED){

                String url = intent.getStringExtra(RESPONSE_AUDIO_URL_CHANGED_KEY);
                activity.onAudioUrlChanged(url);

            }
            else if (type == RESPONSE_TYPE_METADATA_RECEIVED){

                String streamtitle = intent.getStringExtra(RESPONSE_METADATA_STREAMTITLE_KEY);
                activity.onMetaDataReceived(streamtitle);

            }
            else if (type == RESPONSE_TYPE_NO_METADATA_RECEIVED){

                activity.onNoMetaDataReceived();

            }
        }
    }
}
