/*
 * Sends a bare Message with what code 2 and no data bundle, so the receiver gets only the code.
 */
package com.dratara.base.player.commands;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class ReleaseCommand implements IPlayerCommand {
	private static String LOG_TAG = "ReleaseCommand";

	@Override
	public void execute(Messenger messenger) throws RemoteException {
		Log.d(LOG_TAG, "execute()");
		Message msg = Message.obtain(null, 2, 0, 0);
		messenger.send(msg);
	}

}
