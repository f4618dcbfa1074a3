package com.dratara.base.player;

/**
 * Receives the stream titles that IcyExtractorRendererBuilder reads from an ICY stream.
 */
public interface IcyMetadataCallback {
	public void onMetaDataReceived(String streamtitle);

	/**
	 * Called once when the stream sends no "icy-metaint" header.
	 */
	public void onNoMetaDataReceived();
}
