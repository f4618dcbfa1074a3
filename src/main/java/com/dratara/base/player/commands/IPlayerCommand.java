/*
 * Each command packs its request into a Message and sends it through the given Messenger.
 */
package com.dratara.base.player.commands;

import android.os.Messenger;
import android.os.RemoteException;

public interface IPlayerCommand {
	
	public void execute(Messenger messenger) throws RemoteException;
}
