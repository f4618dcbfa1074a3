/*
 * Sends a Message with what code 5 carrying a notification title and text plus the class name of
 * the given activity, so only a string crosses to the receiver and never the activity object.
 */
package com.dratara.base.player.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.PlayerActivity;

public class StartForegroundCommand implements IPlayerCommand {
	private static String LOG_TAG = "StartForegroundCommand";

	private PlayerActivity playerActivity;
	private String contentTitle;
	private String contentText;
	
	public StartForegroundCommand(PlayerActivity playerActivity, String contentTitle, String contentText) {
		this.playerActivity = playerActivity;
		this.contentTitle = contentTitle; 
		this.contentText = contentText;
	}
	
	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		Message msg = Message.obtain(null, 5, 0, 0);
		Bundle bundle = new Bundle();
		// Throws NullPointerException if the activity given to the constructor was null.
		bundle.putString("playerActivity", this.playerActivity.getClass().getName());
		bundle.putString("contentTitle", this.contentTitle);
		bundle.putString("contentText", this.contentText);
		msg.setData(bundle);
		messenger.send(msg);
	}
	
}
