package com.dratara.base.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.commands.IPlayerCommand;
import com.dratara.base.player.commands.PlayUrlCommand;
import com.dratara.base.player.commands.ReleaseCommand;
import com.dratara.base.player.commands.SetSystemVolumeCommand;
import com.dratara.base.player.commands.SetVolumeCommand;
import com.dratara.base.player.commands.StartForegroundCommand;
import com.dratara.base.player.commands.StopForegroundCommand;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that plays through PlayerService. It is bound to the service while it lives and
 * hears the service's broadcasts through a PlayerResponseReceiver registered on itself. Commands
 * given before the service is bound are sent once it is.
 */
public abstract class PlayerActivity extends Activity implements IPlayerActivity {

	private static String logTag = "PlayerActivity";

	private Messenger service = null;
	private List<IPlayerCommand> pendingCommands = new ArrayList<IPlayerCommand>();
	/**
	 * Hands the receiver this activity as its context, whichever context the system passes.
	 */
	private PlayerResponseReceiver playerResponseReceiver = new PlayerResponseReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(PlayerActivity.this, intent);
		}
	};
	private VolumeBackup volumeBackup;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(logTag, "onServiceConnected()");
			synchronized (PlayerActivity.this) {
				service = new Messenger(binder);
				try {
					for (IPlayerCommand command : pendingCommands) {
						command.execute(service);
					}
				} catch (RemoteException e) {
					Log.e(logTag, "onServiceConnected() error: " + e.getMessage());
				}
				pendingCommands.clear();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (PlayerActivity.this) {
				service = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volumeBackup = new VolumeBackup((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		IntentFilter filter = new IntentFilter(PlayerResponseReceiver.ACTION_RESP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(playerResponseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playerResponseReceiver, filter);
		}
		bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		volumeBackup.restore(this);
		unregisterReceiver(playerResponseReceiver);
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Sends the command to the service, or keeps it until the service is bound.
	 */
	protected synchronized void execute(IPlayerCommand command) throws RemoteException {
		if (service != null) {
			command.execute(service);
		} else {
			pendingCommands.add(command);
		}
	}

	private void send(IPlayerCommand command) {
		try {
			execute(command);
		} catch (RemoteException e) {
			Log.e(logTag, "send() error: " + e.getMessage());
		}
	}

	public void play(String[] urls, float volume, boolean playThroughSpeaker) {
		send(new PlayUrlCommand(urls, volume, playThroughSpeaker));
	}

	/**
	 * Plays a station's "urls" as the station list serves them.
	 */
	public void play(JSONArray urls, float volume, boolean playThroughSpeaker) throws JSONException {
		String[] stringUrls = new String[urls.length()];
		for (int i = 0; i < stringUrls.length; i++) {
			stringUrls[i] = urls.getString(i);
		}
		play(stringUrls, volume, playThroughSpeaker);
	}

	public void release() {
		send(new ReleaseCommand());
	}

	public void startForeground(String title, String text) {
		send(new StartForegroundCommand(this, title, text));
	}

	public void stopForeground(boolean startNextAlarm) {
		send(new StopForegroundCommand(startNextAlarm));
	}

	public void setSystemVolume(int systemVolume, boolean playThroughSpeaker) {
		send(new SetSystemVolumeCommand(systemVolume, playThroughSpeaker));
	}

	/**
	 * The stream type is fixed when the player is built, so only the volume is sent.
	 */
	public void setVolume(float volume, int streamType) throws RemoteException {
		execute(new SetVolumeCommand(volume));
	}
}
