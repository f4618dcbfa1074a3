/*
 * Runs the single Player behind a Messenger. Each bound activity sends numbered messages that
 * onCommand dispatches on the main thread to play, release, set volume, set the system volume, or
 * enter and leave the foreground. Reports from the Player and from PlayerStateObserver come back
 * through the IPlayerService methods, and sendResponse turns them into broadcasts limited to this
 * package. Leaving the foreground can also schedule the next enabled alarm with AlarmManager. That
 * alarm points at AlarmReceiver, which starts the ring path again.
 */
package com.dratara.base.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dratara.base.R;
import com.dratara.base.tools.AlarmReceiver;
import com.dratara.base.tools.Alarms;
import com.google.android.exoplayer.upstream.HttpDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the Player. Activities bind to it and send the commands of player/commands through its
 * Messenger; the player's state, errors and metadata go back as PlayerResponseReceiver broadcasts.
 */
public class PlayerService extends Service implements IPlayerService, PlayerStateObserver.IPlayerStateObserver {

	private static String logTag = "PlayerService";
	/**
	 * The same id is used for every startForeground call, so a later call replaces the shown
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL_ID = "player";

	/**
	 * States are recorded in the observer and broadcast as extras under
	 * RESPONSE_STATE_CHANGED_KEY.
	 */
	public enum PlayerState {
		STATE_BUFFERING,
		STATE_PREPARING,
		STATE_IDLE,
		STATE_READY,
		STATE_UNKNOWN
	}

	private Player player;
	private PlayerStateObserver playerStateObserver;
	private Messenger messenger;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new Player(this, this);
		playerStateObserver = new PlayerStateObserver(this);
		// The Handler is made in onCreate on the main thread, so commands run one at a time in the
		// order they arrive.
		messenger = new Messenger(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				onCommand(msg.what, msg.getData());
				return true;
			}
		}));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same Messenger, so all activities share one Player.
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Stops the observer first, so it does not report on a player that is being released.
		playerStateObserver.stop();
		player.release();
		super.onDestroy();
	}

	/**
	 * The numbers and bundle keys are the ones the commands write.
	 */
	private void onCommand(int what, Bundle data) {
		Log.d(logTag, "onCommand() what: " + what);
		// A message whose number matches no case is ignored.
		switch (what) {
			case 1: // PlayUrlCommand
				// Set before playUrl because the stream type is chosen when the player is built.
				player.setPlayThroughSpeaker(data.getBoolean("playThroughSpeaker"));
				player.playUrl(data.getStringArray("urls"), data.getFloat("volume"));
				// Starts watching the states of the new playback; an observer error ends up in
				// onPlaybackError.
				playerStateObserver.start();
				break;
			case 2: // ReleaseCommand
				player.release();
				playerStateObserver.stop();
				break;
			case 3: // SetVolumeCommand
				player.setVolume(data.getFloat("volume"));
				break;
			// The volume applies to the alarm stream or the music stream, matching the player's
			// flag; flags 0 show no volume UI.
			case 4: // SetSystemVolumeCommand
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(data.getBoolean("playThroughSpeaker") ? AudioManager.STREAM_ALARM
						: AudioManager.STREAM_MUSIC, data.getInt("system_volume"), 0);
				break;
			case 5: // StartForegroundCommand
				// The activity comes as a class name, so the notification reopens the activity
				// that asked for the foreground.
				startForeground(NOTIFICATION_ID, buildNotification(data.getString("playerActivity"),
						data.getString("contentTitle"), data.getString("contentText")));
				break;
			case 6: // StopForegroundCommand
				// true also removes the notification; the alarm is scheduled only when the command
				// asks for it.
				stopForeground(true);
				if (data.getBoolean("startNextAlarm")) {
					startNextAlarm();
				}
				break;
		}
	}

	private Notification buildNotification(String playerActivity, String contentTitle, String contentText) {
		Intent intent = new Intent().setClassName(this, playerActivity);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras;
		// FLAG_IMMUTABLE is required on newer platform versions.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// This runs on every build; creating a channel that already exists with the same
			// values changes nothing. IMPORTANCE_LOW keeps it silent.
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.playerService_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.build();
	}

	/**
	 * Sets an alarm for the next enabled alarm kept with Alarms, or cancels the pending one when no
	 * alarm is enabled. AlarmReceiver takes it when it rings.
	 */
	private void startNextAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		try {
			JSONObject alarm = Alarms.getNextAlarm(PreferenceManager.getDefaultSharedPreferences(this));
			// Extras do not count when PendingIntents are matched, so this intent matches an
			// earlier scheduled one even without "alarm". That lets cancel below find the pending
			// alarm.
			Intent intent = new Intent(this, AlarmReceiver.class);
			if (alarm != null) {
				intent.putExtra("alarm", alarm.toString());
			}
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (alarm != null) {
				// Setting an alarm with a matching PendingIntent replaces the earlier one, so at
				// most one next alarm is pending.
				alarmManager.set(AlarmManager.RTC_WAKEUP, Alarms.getNextAlarm(alarm).getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.cancel(pendingIntent);
			}
		} catch (JSONException e) {
			// On a JSON error the alarm already scheduled is left as it was.
			Log.e(logTag, "startNextAlarm() error: " + e.getMessage());
		}
	}

	private void sendResponse(Intent intent) {
		intent.setAction(PlayerResponseReceiver.ACTION_RESP);
		// Limiting the broadcast to this package pairs with the not-exported receiver in
		// PlayerActivity.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private Intent response(int type) {
		return new Intent().putExtra(PlayerResponseReceiver.RESPONSE_TYPE_KEY, type);
	}

	/* IPlayerService */

	@Override
	public void onAudioUrlChanged(String url) {
		sendResponse(response(PlayerResponseReceiver.RESPONSE_TYPE_AUDIO_URL_CHANGED)
				.putExtra(PlayerResponseReceiver.RESPONSE_AUDIO_URL_CHANGED_KEY, url));
	}

	@Override
	public void onPlayerError(Exception exception) {
		// This is true only for an HttpDataSourceException cause with code 403. A null exception,
		// from an empty playlist or from the observer, gives false.
		boolean forbidden = exception != null
				&& exception.getCause() instanceof HttpDataSource.HttpDataSourceException
				&& ((HttpDataSource.HttpDataSourceException) exception.getCause()).responseCode == 403;
		sendResponse(response(PlayerResponseReceiver.RESPONSE_TYPE_ERROR).putExtra("forbidden", forbidden));
	}

	@Override
	public void onPlayerStateChanged(PlayerState playerState) {
		// The observer gets the state before activities hear of it.
		playerStateObserver.addPlayerState(playerState);
		sendResponse(response(PlayerResponseReceiver.RESPONSE_TYPE_STATE_CHANGED)
				.putExtra(PlayerResponseReceiver.RESPONSE_STATE_CHANGED_KEY, playerState));
	}

	@Override
	public void onMetaDataReceived(String streamtitle) {
		sendResponse(response(PlayerResponseReceiver.RESPONSE_TYPE_METADATA_RECEIVED)
				.putExtra(PlayerResponseReceiver.RESPONSE_METADATA_STREAMTITLE_KEY, streamtitle));
	}

	@Override
	public void onNoMetaDataReceived() {
		sendResponse(response(PlayerResponseReceiver.RESPONSE_TYPE_NO_METADATA_RECEIVED));
	}

	/* PlayerStateObserver.IPlayerStateObserver */

	@Override
	public void onPlaybackError(PlayerStateObserver.PlayerStateObserverErrorType errorType) {
		Log.d(logTag, "onPlaybackError() errorType: " + errorType);
		// Observer errors reach activities as a plain player error with forbidden false.
		onPlayerError(null);
	}
}
