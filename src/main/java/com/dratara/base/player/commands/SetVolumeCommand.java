package com.dratara.base.player.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class SetVolumeCommand implements IPlayerCommand {
	private static String LOG_TAG = "SetVolumeCommand";

	private float volume;

	public SetVolumeCommand(float volume) {
		this.volume = volume;
	}

	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		// what = 3 marks a player volume request. The receiver reads "volume" from the data bundle.
		Message msg = Message.obtain(null, 3, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putFloat("volume", this.volume);
		msg.setData(bundle);
		messenger.send(msg);
	}
}
