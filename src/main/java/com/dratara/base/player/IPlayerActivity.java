package com.dratara.base.player;

/**
 * What PlayerResponseReceiver calls back on the activity that registered it.
 */
public interface IPlayerActivity {
	public void onPlayerStateChanged(PlayerService.PlayerState playerState);

	public void onPlayerError(PlayerResponseReceiver.PLAYER_ERROR_TYPE errorType);

	public void onAudioUrlChanged(String url);

	public void onMetaDataReceived(String streamtitle);

	public void onNoMetaDataReceived();
}
