package com.dratara.base.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a radio stream over HTTP asking for ICY metadata ("Icy-MetaData: 1"), hands the player an
 * audio renderer once the stream answers 200, and reads the stream titles off the main thread.
 * Every "icy-metaint" audio bytes come a length byte (times 16) and a metadata block holding
 * StreamTitle='...';
 */
public class IcyExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

	private static String logTag = "IcyExtractorRendererBuilder";

	private String userAgent;
	private Uri uri;
	private IcyMetadataCallback callback;
	private boolean playThroughSpeaker;
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;

	public IcyExtractorRendererBuilder(Context context, String userAgent, Uri uri, IcyMetadataCallback callback,
									   boolean playThroughSpeaker) {
		this.userAgent = userAgent;
		this.uri = uri;
		this.callback = callback;
		this.playThroughSpeaker = playThroughSpeaker;
	}

	@Override
	public void buildRenderers(final DemoPlayer player) {
		Log.d(logTag, "buildRenderers() uri: " + uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				readStream(player);
			}
		}, logTag).start();
	}

	/**
	 * Stops the reading and closes the connection.
	 */
	@Override
	public void cancel() {
		Log.d(logTag, "cancel()");
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	private void readStream(DemoPlayer player) {
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(5000);
			if (cancelled) {
				return;
			}
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				player.onRenderersError(new HttpDataSource.HttpDataSourceException(responseCode));
				return;
			}
			player.onRenderers(new DemoPlayer.AudioRenderer(
					playThroughSpeaker ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC));

			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
			if (metaInt <= 0) {
				post(null);
				// The audio is only consumed; this player makes no sound.
				byte[] audio = new byte[8192];
				while (!cancelled && in.read(audio) >= 0) {
				}
				return;
			}
			byte[] audio = new byte[metaInt];
			while (!cancelled) {
				in.readFully(audio);
				int length = in.readUnsignedByte() * 16;
				if (length > 0) {
					byte[] block = new byte[length];
					in.readFully(block);
					String streamtitle = parseStreamTitle(new String(block, "UTF-8"));
					if (streamtitle != null && streamtitle.length() > 0) {
						post(streamtitle);
					}
				}
			}
		} catch (IOException e) {
			if (!cancelled) {
				Log.w(logTag, "readStream() error: " + e.getMessage());
				player.onRenderersError(new HttpDataSource.HttpDataSourceException(e));
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @return the value of StreamTitle='...'; in the block, or null when it has none
	 */
	private static String parseStreamTitle(String block) {
		int start = block.indexOf("StreamTitle='");
		if (start < 0) {
			return null;
		}
		start += "StreamTitle='".length();
		int end = block.indexOf("';", start);
		return end < 0 ? null : block.substring(start, end);
	}

	/**
	 * Hands a title, or the lack of metadata when it is null, to the callback on the main thread.
	 */
	private void post(final String streamtitle) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				if (streamtitle == null) {
					callback.onNoMetaDataReceived();
				} else {
					callback.onMetaDataReceived(streamtitle);
				}
			}
		});
	}
}
