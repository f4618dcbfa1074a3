/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo.player;

import android.media.AudioManager;

/** Fetches nothing: hands the player an audio renderer at once. */
class AudioOnlyRendererBuilder implements DemoPlayer.RendererBuilder {
    private final boolean playThroughSpeaker;

    AudioOnlyRendererBuilder(boolean playThroughSpeaker) {
        this.playThroughSpeaker = playThroughSpeaker;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderers(new DemoPlayer.AudioRenderer(playThroughSpeaker ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC));
    }

    @Override
    public void cancel() {
    }
}
