/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo.player;

import android.os.Handler;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays no sound: it keeps the state that a real player would report. prepare() asks the
 * RendererBuilder for renderers; renderers handed back make it READY, an error makes it IDLE.
 * Listener calls come on the thread that made the player.
 */
public class DemoPlayer {

    public interface RendererBuilder {
        /** Hands the player its renderers through onRenderers, or an error through onRenderersError. */
        void buildRenderers(DemoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /** The audio output: the stream it plays on and its volume. */
    public static class AudioRenderer {
        public final int streamType;
        public volatile float volume = 1f;

        public AudioRenderer(int streamType) {
            this.streamType = streamType;
        }
    }

    /** The message type that sets an audio renderer's volume. */
    public static final int MSG_SET_VOLUME = 1;

    private final RendererBuilder rendererBuilder;
    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private AudioRenderer audioRenderer;
    private float volume = 1f;
    private boolean playWhenReady;
    private boolean released;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        // Radio streams carry no ID3 frames here.
    }

    public void prepare() {
        setState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the RendererBuilder, from any thread. */
    public void onRenderers(final AudioRenderer renderer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                renderer.volume = volume;
                audioRenderer = renderer;
                setState(ExoPlayer.STATE_READY);
            }
        });
    }

    /** Called by the RendererBuilder, from any thread. */
    public void onRenderersError(Exception e) {
        final Exception error = new Exception("Renderer error", e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                setState(ExoPlayer.STATE_IDLE);
                for (Listener listener : listeners) {
                    listener.onError(error);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
    }

    public AudioRenderer getAudioRenderer() {
        return audioRenderer;
    }

    /** MSG_SET_VOLUME sets the volume; before the renderer exists it is kept for it. */
    public void sendMessage(AudioRenderer renderer, int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
            if (renderer != null) {
                renderer.volume = volume;
            }
        }
    }

    public void release() {
        released = true;
        rendererBuilder.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int state) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }
}
