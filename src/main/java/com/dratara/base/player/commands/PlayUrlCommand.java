/*
 * Sends a play request as one Message with what code 1, carrying an array of stream URLs, a volume
 * and a speaker flag in its data bundle; the receiver must read the keys used here.
 */
package com.dratara.base.player.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class PlayUrlCommand implements IPlayerCommand {
	private static String LOG_TAG = "PlayUrlCommand";

	private String[] urls;
	private float volume;
	/**
	 * Stays false when the two-argument constructor is used.
	 */
	boolean playThroughSpeaker = false;
	
	
	public PlayUrlCommand(String[] urls, float volume) {
		this.urls = urls;
		this.volume = volume;
	}
	
	public PlayUrlCommand(String[] urls, float volume, boolean playThroughSpeaker) {
		this.urls = urls;
		this.volume = volume;
		this.playThroughSpeaker = playThroughSpeaker;
	}

	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		Message msg = Message.obtain(null, 1, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putStringArray("urls", urls);
		bundle.putFloat("volume", this.volume);
		bundle.putBoolean("playThroughSpeaker", this.playThroughSpeaker);
		msg.setData(bundle);
		messenger.send(msg);
	}

}
