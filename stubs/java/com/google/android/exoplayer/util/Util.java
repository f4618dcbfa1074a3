/* Stand-in for ExoPlayer r1, which no registry serves: only what com.dratara.base.player calls. */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + context.getPackageName();
    }

    /** 0 DASH (.mpd), 1 SmoothStreaming (.ism), 2 HLS (.m3u8), 3 anything else, also null. */
    public static int inferContentType(String fileName) {
        if (fileName == null) {
            return 3;
        }
        String name = fileName.toLowerCase();
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
