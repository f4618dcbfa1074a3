/*
 * Takes one or more stream or playlist URLs, has PlaylistParser expand them in the background,
 * then plays the first resulting entry through a DemoPlayer whose renderer builder is chosen from
 * the URI's inferred content type. playUrl must run first: onParsingFinished sets contentUri and
 * the playlist iterator before playStream and preparePlayer use them. Player, ID3 and Icy metadata
 * callbacks are mapped to PlayerService states and forwarded to the IPlayerService. When a
 * data-source error arrives and entries remain, the next one is played instead of reporting the
 * error. The volume and the speaker flag live here and are applied to each new DemoPlayer.
 */
package com.dratara.base.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;
import com.google.android.exoplayer.demo.WidevineTestMediaDrmCallback;
import com.google.android.exoplayer.demo.player.DashRendererBuilder;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.demo.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.metadata.id3.ApicFrame;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Player implements IcyMetadataCallback,
								PlaylistParser.IParserCallback,
								DemoPlayer.Id3MetadataListener,
								DemoPlayer.Listener {

	/**
	 * Set to PARSING_PLAYLIST by playUrl and to PLAY_STREAM by playStream.
	 */
	enum PlayStage { NONE, PARSING_PLAYLIST, PLAY_STREAM }

	private static String logTag = "Player";
	private DemoPlayer demoPlayer;
	/**
	 * Comes from Util.inferContentType; buildRendererBuilder accepts only 0 to 3 and throws for
	 * anything else.
	 */
	private int contentType;
	private Uri contentUri;
	private String drmSessionId;
	private String drmUserId;
	/**
	 * Set true only when a new DemoPlayer is built, so prepare() runs once per player instance.
	 */
	private boolean needsPrepare;
	private IPlayerService playerService = null;
	private Context context;
	private PlaylistParser playlistParser;
	/**
	 * Set in onParsingFinished after the first entry has been taken, so it holds only the fallback
	 * entries that playNextItemFromPlaylist can still use.
	 */
	private Iterator<String> playlistIterator;
	private float volume = 0.5f;
	private PlayStage playStage = PlayStage.NONE;
	private boolean playThroughSpeaker = false;

	public Player(Context context, IPlayerService playerService) {
		this.context = context;
		this.playerService = playerService;
	}

	/**
	 * Only starts the background parse; playback begins later in onParsingFinished on the main
	 * thread.
	 */
	protected void playUrl(String[] urls, float volume){
		Log.d(logTag, "playUrl() urls: "+urls+" volume: "+volume);
		this.volume = volume;
        playStage = PlayStage.PARSING_PLAYLIST;
		// Parse urls
		playlistParser = new PlaylistParser(this, urls);
		playlistParser.execute();
	}

	/**
	 * Nulling playlistParser makes a late onParsingFinished return early. contentUri is cleared
	 * only when a player existed.
	 */
	protected synchronized void release() {
		Log.d(logTag, "release()");

		if(playlistParser != null){
			playlistParser.cancel();
			playlistParser = null;
		}

		if (demoPlayer != null) {
			demoPlayer.release();
			demoPlayer = null;
			contentUri = null;
		}
	}

	/**
	 * The value is kept even when there is no player, because preparePlayer reapplies it to each
	 * new DemoPlayer.
	 */
	protected void setVolume(float volume){
		Log.d(logTag, "setVolume() volume: "+volume);
		this.volume = volume;
		if(demoPlayer != null){
			// Message 1 sets the audio renderer's volume
			demoPlayer.sendMessage(demoPlayer.getAudioRenderer(), 1, volume);
		}
	}

	/**
	 * Only stored; it takes effect when the next HLS or Icy renderer builder is built in
	 * buildRendererBuilder.
	 */
	public void setPlayThroughSpeaker(boolean playThroughSpeaker) {
		Log.d(logTag, "setPlayThroughSpeaker() playThroughSpeaker: "+playThroughSpeaker);
		this.playThroughSpeaker = playThroughSpeaker;
	}

	/**
	 * contentUri must already be set. An empty extension makes inferContentType fall back to the
	 * URI's last path segment.
	 */
	private void playStream() {
		Log.d(logTag, "play()");
        playStage = PlayStage.PLAY_STREAM;
		// Play url
			contentType = inferContentType(contentUri, "");
			drmSessionId = "";
			drmUserId = "";
			preparePlayer(true);
	}

	/**
	 * An existing DemoPlayer is reused as is, so a new URI needs release() first; otherwise the
	 * player keeps the builder made for the old URI.
	 */
	private void preparePlayer(boolean playWhenReady) {
		Log.d(logTag, "preparePlayer() playWhenReady: " + playWhenReady);
		if (demoPlayer == null) {
			demoPlayer = new DemoPlayer(buildRendererBuilder());
			demoPlayer.addListener(this);
			demoPlayer.setMetadataListener(this);
			needsPrepare = true;

			// Reapplies the stored volume, since a freshly built player does not have it yet.
			setVolume(volume);
		}
		if (needsPrepare) {
			demoPlayer.prepare();
			needsPrepare = false;
		}
		demoPlayer.setPlayWhenReady(playWhenReady);
	}

	/**
	 * Reads contentType, contentUri, the DRM ids and playThroughSpeaker, so playStream must set
	 * them before this runs. Cases 0 to 3 select the DASH, SmoothStreaming, HLS and Icy builders;
	 * only the Icy builder receives this object, as its metadata callback.
	 */
	private DemoPlayer.RendererBuilder buildRendererBuilder() {
		Log.d(logTag, "getRendererBuilder() contentType: "+contentType);
		String userAgent = Util.getUserAgent(context, "Player");
		DemoPlayer.RendererBuilder builder;
		switch (contentType) {
			case 1:
				builder = new SmoothStreamingRendererBuilder(context, userAgent, contentUri.toString(),
						new SmoothStreamingTestMediaDrmCallback());
				break;
			case 0:
				builder = new DashRendererBuilder(context, userAgent, contentUri.toString(),
						new WidevineTestMediaDrmCallback(drmSessionId, drmUserId));
				break;
			case 2:
				builder = new HlsRendererBuilder(context, userAgent, contentUri.toString(), playThroughSpeaker);
				break;
			case 3:
				builder = new IcyExtractorRendererBuilder(context, userAgent, contentUri, this, playThroughSpeaker);
				break;
			default:
				throw new IllegalStateException("Unsupported type: " + contentType);
		}
		return builder;
	}

	/**
	 * A non-empty extension wins, e.g. "mp3" is checked as ".mp3"; with "" the URI's last path
	 * segment is checked instead.
	 */
	private static int inferContentType(Uri uri, String fileExtension) {
		String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
				: uri.getLastPathSegment();
		return Util.inferContentType(lastPathSegment);
	}

	/* Playlist parser callback */

	@Override
	public void onParsingFinished(Set<String> playlist) {
		// Results are dropped if release() nulled the parser or the AsyncTask was cancelled. An
		// empty set is reported as an error with a null exception.
		Log.d(logTag, "onParsingFinished() playlist: "+playlist);
		// TODO ricordarsi di impostare playlistParser a null /////////////////////////////////////////////////////////////////////////////
		if(playlistParser != null && !playlistParser.isCancelled()){
			playlistIterator = playlist.iterator();
			if(playlistIterator.hasNext()){
				String url = playlistIterator.next();
				contentUri = Uri.parse(url);
				playStream();
				// The service hears about the URL only after playStream has started preparing it.
				playerService.onAudioUrlChanged(url);
			} else {
				// TODO Send not playable event ////////////////////////////////////////////////////////////////////////////////////////////////
				Log.d(logTag, "onParsingFinished() error");
				playerService.onPlayerError(null);
			}
		}
	}

	/* Player callback */

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		// A playback end is turned into a seek to 0 and reported as PREPARING, so the service
		// never sees an ended state; any other unmatched code becomes STATE_UNKNOWN.
		Log.d(logTag, "onStateChanged() playWhenReady: "+playWhenReady + " playbackState: "+playbackState);
		PlayerService.PlayerState playerState;
		if (playbackState == ExoPlayer.STATE_BUFFERING) {
			playerState = PlayerService.PlayerState.STATE_BUFFERING;
		}
		else if (playbackState == ExoPlayer.STATE_ENDED) {
			demoPlayer.seekTo(0);
			playerState = PlayerService.PlayerState.STATE_PREPARING;
		}
		else if (playbackState == ExoPlayer.STATE_IDLE) {
			playerState = PlayerService.PlayerState.STATE_IDLE;
		}
		else if (playbackState == ExoPlayer.STATE_PREPARING) {
			playerState =  PlayerService.PlayerState.STATE_PREPARING;
		}
		else if(playbackState == ExoPlayer.STATE_READY){
			playerState = PlayerService.PlayerState.STATE_READY;
		}
		else{
			playerState = PlayerService.PlayerState.STATE_UNKNOWN;
		}
		playerService.onPlayerStateChanged(playerState);
	}

	/**
	 * Order matters: a file or HTTP data-source cause first tries the next playlist entry and, if
	 * one started, nothing is reported. Errors whose top stack frame is a method named
	 * handleMessage are then dropped silently. Everything else reaches the service.
	 */
	@Override
	public void onError(Exception exception) {
		Log.d(logTag, "onError() message: "+exception.getMessage());

		if(((exception.getCause() instanceof FileDataSource.FileDataSourceException) ||
		   (exception.getCause() instanceof HttpDataSource.HttpDataSourceException)) &&
		   playNextItemFromPlaylist())
			return; // Return without calling playerService.onError()

		if(exception.getStackTrace() != null){
			StackTraceElement[] stackTrace = exception.getStackTrace();
			if(stackTrace.length > 0){
				if(stackTrace[0].getMethodName().equals("handleMessage")){
					return;
				}
			}
		}
		playerService.onPlayerError(exception);
	}

	/**
	 *
	 * @return True if next item from playlist has been started.
     */
	public boolean playNextItemFromPlaylist(){
		// Needs playlistIterator, which only onParsingFinished sets. release() must come before
		// the new contentUri is assigned, because it clears contentUri and discards the old player
		// so preparePlayer builds one for the new URI.
		if(playlistIterator.hasNext()){
			release();
			String url = playlistIterator.next();
			contentUri = Uri.parse(url);
			playStream();
			playerService.onAudioUrlChanged(url);
			return true;
		}
		else
			return false;
	}

	@Override
	public void onVideoSizeChanged(int width, int height,
			int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// TODO maybe only with video streams
    }

	/**
	 * Reached through the Icy renderer builder, which was given this object as its callback.
	 */
	@Override
	public void onMetaDataReceived(String streamtitle) {
		Log.d(logTag, "onMetaDataReceived() streamtitle: "+streamtitle);
		playerService.onMetaDataReceived(streamtitle);
	}

	@Override
	public void onNoMetaDataReceived() {
		playerService.onNoMetaDataReceived();
	}

	/* Id3MetadataListener  */

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        // ID3 frames are only logged, with per-type fields where the type is known; none reach the
        // player service.
        Log.d(logTag, "onId3Metadata()");
        for (Id3Frame id3Frame : id3Frames) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: owner=%s",
						privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
						geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else if (id3Frame instanceof ApicFrame) {
                ApicFrame apicFrame = (ApicFrame) id3Frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: mimeType=%s, description=%s",
						apicFrame.id, apicFrame.mimeType, apicFrame.description));
            } else if (id3Frame instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) id3Frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: description=%s",
						textInformationFrame.id, textInformationFrame.description));
            } else {
                Log.i(logTag, String.format("ID3 TimedMetadata %s", id3Frame.id));
            }
        }
    }
}
