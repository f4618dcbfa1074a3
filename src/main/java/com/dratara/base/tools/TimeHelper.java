/*
 * Stores per-key timestamps and call counters in SharedPreferences, saving each change
 * synchronously with commit. Timestamps live under the key prefixed with ts_ and counters under
 * the bare key, so one name can hold both.
 */
package com.dratara.base.tools;

import android.content.SharedPreferences;

public class TimeHelper {
    private SharedPreferences prefs;

    public TimeHelper(SharedPreferences settings) {
        this.prefs = settings;
    }

    public boolean keyExists(String key) {
        return this.prefs.getLong("ts_" + key, -1L) > -1L;
    }

    public void putTimestamp(String key) {
        this.prefs.edit().putLong("ts_" + key, System.currentTimeMillis()).commit();
    }

    public long getTimestamp(String key) {
        return this.prefs.getLong("ts_" + key, -1L);
    }

    /**
     * Returns -1 when no timestamp is stored for the key.
     */
    public int getSecondsPassed(String key) {
        int secondsPassed = -1;

        if(this.prefs.contains("ts_" + key))
        {
            long time = this.prefs.getLong("ts_" + key, 0);
            secondsPassed = (int)((System.currentTimeMillis() - time) / 1000);
        }

        return secondsPassed;
    }

    public boolean isGreaterOrEqualThan(String key, int days)
    {
        // Example: 3 days is 259200 seconds, so the result is true once that many seconds have
        // passed; a missing key gives -1 and so false.
        int diff = this.getSecondsPassed(key) - days * 24 * 60 * 60;
        return diff >= 0;
    }

    public int getCallCount(String key) {
        return this.prefs.getInt(key, 0);
    }

    public void increaseCallCount(String key) {
        this.prefs.edit().putInt(key, this.getCallCount(key) + 1).commit();
    }
}
