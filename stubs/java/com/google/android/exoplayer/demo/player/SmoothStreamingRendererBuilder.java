/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo.player;

import android.content.Context;

import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;

public class SmoothStreamingRendererBuilder extends AudioOnlyRendererBuilder {
    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url, SmoothStreamingTestMediaDrmCallback drmCallback) {
        super(false);
    }
}
