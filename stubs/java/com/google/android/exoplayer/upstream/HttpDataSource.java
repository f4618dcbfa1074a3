/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {

    class HttpDataSourceException extends IOException {
        /** The HTTP answer's code, or -1 where the request got none. */
        public final int responseCode;

        public HttpDataSourceException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
            this.responseCode = -1;
        }
    }
}
