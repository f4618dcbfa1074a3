/*
 * Sends an integer system volume and a speaker flag in a Message with what code 4; the volume key
 * is written in snake case, unlike the camel-case keys of the other commands.
 */
package com.dratara.base.player.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class SetSystemVolumeCommand implements IPlayerCommand {
	private static String LOG_TAG = "SetSystemVolumeCommand";

	private int systemVolume;
	boolean playThroughSpeaker = false;
	
	public SetSystemVolumeCommand(int systemVolume, boolean playThroughSpeaker) {
		this.systemVolume = systemVolume;
		this.playThroughSpeaker = playThroughSpeaker;
	}
	
	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		// The receiver must read this exact key.
		bundle.putInt("system_volume", this.systemVolume);
		bundle.putBoolean("playThroughSpeaker", this.playThroughSpeaker);
		msg.setData(bundle);
		messenger.send(msg);
	}
}
