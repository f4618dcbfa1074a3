/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo.player;

import android.content.Context;

public class HlsRendererBuilder extends AudioOnlyRendererBuilder {
    public HlsRendererBuilder(Context context, String userAgent, String url, boolean playThroughSpeaker) {
        super(playThroughSpeaker);
    }
}
