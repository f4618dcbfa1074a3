/*
 * Sends a Message with what code 6 whose bundle holds a single flag, given at construction.
 */
package com.dratara.base.player.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class StopForegroundCommand implements IPlayerCommand {
	private static String LOG_TAG = "StopForegroundCommand";

	/**
	 * Fixed at construction; execute sends it unchanged under the key "startNextAlarm".
	 */
	private boolean startNextAlarm;
	
	public StopForegroundCommand(boolean startNextAlarm) {
		this.startNextAlarm = startNextAlarm;
	}

	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		Message msg = Message.obtain(null, 6, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("startNextAlarm", this.startNextAlarm);
		msg.setData(bundle);
		messenger.send(msg);
	}

}
