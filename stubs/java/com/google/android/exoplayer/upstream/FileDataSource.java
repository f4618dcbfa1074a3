/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public final class FileDataSource {

    public static final class FileDataSourceException extends IOException {
    }
}
