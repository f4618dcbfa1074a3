package com.dratara.base.player;

/**
 * What Player reports to the service that owns it.
 */
public interface IPlayerService {
	public void onAudioUrlChanged(String url);

	/**
	 * The exception is null when the playlist held no entry.
	 */
	public void onPlayerError(Exception exception);

	public void onPlayerStateChanged(PlayerService.PlayerState playerState);

	public void onMetaDataReceived(String streamtitle);

	public void onNoMetaDataReceived();
}
