/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.metadata.id3;

public final class PrivFrame extends Id3Frame {
    public String owner;
}
