/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.demo;

public class SmoothStreamingTestMediaDrmCallback {
}
