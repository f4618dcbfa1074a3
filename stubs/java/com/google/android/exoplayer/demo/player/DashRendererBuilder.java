/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo.player;

import android.content.Context;

import com.google.android.exoplayer.demo.WidevineTestMediaDrmCallback;

public class DashRendererBuilder extends AudioOnlyRendererBuilder {
    public DashRendererBuilder(Context context, String userAgent, String url, WidevineTestMediaDrmCallback drmCallback) {
        super(false);
    }
}
