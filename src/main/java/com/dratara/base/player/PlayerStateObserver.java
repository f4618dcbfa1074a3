/*
 * Watches playback health from the player states fed in through addPlayerState. The states are
 * kept with their timestamps, newest first, while whole seconds spent ready and not ready are
 * accumulated. Once start() is called, a Handler runs checkPlayback every second; it reports
 * NOT_PLAYING when preparing or buffering has lasted more than 30 seconds, or BAD_RATIO when over
 * 30 seconds have been observed and less than half were ready. It stops itself before calling the
 * callback, so the callback can restart it.
 */
package com.dratara.base.player;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PlayerStateObserver {

    public static enum PlayerStateObserverErrorType { ERROR_TYPE_NOT_PLAYING, ERROR_TYPE_BAD_RATIO }

    /**
     * The delays are in milliseconds and the timeout in seconds.
     */
    private static long initialDelayMs = 0, sampleIntervalMs = 1000, bufferingTimeoutSeconds = 30;

    private IPlayerStateObserver callback;

    private Handler handler;

    /**
     * Whole seconds from intervals that have already ended; the interval still open is added on
     * demand by getReadyDuration and getNonReadyDuration.
     */
    private long readyDuration = 0,
                 nonReadyDuration = 0;

    private Runnable sampleRunnable = new Runnable() {
        public void run() {

            // Posted before the check, so a stop() from the check or its callback removes it.
            handler.postDelayed(sampleRunnable, sampleIntervalMs);

            checkPlayback();
        }
    };

    /**
     * The comparator sorts dates descending, so the first entry is the newest state. Two states
     * added in the same millisecond share a key, and the later one replaces the earlier.
     */
    private Map<Date, PlayerService.PlayerState> stateHistory = new TreeMap<Date, PlayerService.PlayerState>(
            new Comparator<Date>() {
                @Override
                public int compare(Date object1, Date object2) {
                    return compareDates(object1, object2);
                }

                public int compareDates(Date date1, Date date2) {
                    return date2.compareTo(date1);
                }
            }
    );


    /**
     * Per-state tally incremented in addPlayerState and cleared by stop().
     */
    private Map<PlayerService.PlayerState, Integer> stateCounts = new HashMap<PlayerService.PlayerState, Integer>();

    public PlayerStateObserver(IPlayerStateObserver callback) {
        this.callback = callback;
    }

    /**
     * Calling stop() first prevents a second runnable from being posted and resets all history.
     * The no-argument Handler binds to the calling thread's Looper, so start() must run on such a
     * thread.
     */
    public void start() {
        stop();

        handler = new Handler();
        handler.postDelayed(sampleRunnable, initialDelayMs);
    }

    /**
     * Besides removing the pending sample, this discards the history and totals, so a later
     * start() begins from nothing.
     */
    public void stop() {
        if(handler != null)
            handler.removeCallbacks(sampleRunnable);

        readyDuration = 0;
        nonReadyDuration = 0;
        stateHistory = new TreeMap<Date, PlayerService.PlayerState>(
                new Comparator<Date>() {
                    @Override
                    public int compare(Date object1, Date object2) {
                        return compareDates(object1, object2);
                    }

                    public int compareDates(Date date1, Date date2) {
                        return date2.compareTo(date1);
                    }
                }
        );
        stateCounts = new HashMap<PlayerService.PlayerState, Integer>();
    }

    /**
     * Runs on the handler thread each second. The stuck check takes precedence over the ratio
     * check.
     */
    private synchronized void checkPlayback() {

        // Hard/soft check playback

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Map.Entry<Date, PlayerService.PlayerState> latestEntry = latestEntry();

        PlayerStateObserverErrorType errorType = null;

        // Check if in preparing or buffering state for too many seconds
        if (latestEntry != null &&
            (latestEntry.getValue() == PlayerService.PlayerState.STATE_PREPARING ||
            latestEntry.getValue() == PlayerService.PlayerState.STATE_BUFFERING))
        {
            // Example: buffering entered 31 s ago gives seconds 31 > 30 and NOT_PLAYING; at
            // exactly 30 s nothing is reported yet.
            Date first = latestEntry.getKey();
            long timeDiff = Calendar.getInstance().getTime().getTime() - first.getTime();
            long seconds = timeDiff / 1000;
            System.out.println("playerstate changed latest player state is buffering or preparing" +
                    " with date: " + format.format(latestEntry.getKey()) + " seconds passed: " + seconds);
            if(seconds > bufferingTimeoutSeconds)
                errorType = PlayerStateObserverErrorType.ERROR_TYPE_NOT_PLAYING;
        }

        // Check if the ratio ready/total is less then 0.5
        long totReadyDuration = getReadyDuration();
        long totNonReadyDuration = getNonReadyDuration();
        long totDuration = totReadyDuration + totNonReadyDuration;

        // Example: 14 s ready plus 17 s not ready gives a total of 31 > 30 and a ratio of about
        // 0.45 < 0.5, so BAD_RATIO is set.
        if(errorType == null && totDuration > 30) {

            float ratio = totDuration > 0 ? (float)totReadyDuration / totDuration : 0;

            if(ratio < 0.5)
                errorType = PlayerStateObserverErrorType.ERROR_TYPE_BAD_RATIO;
        }

        // Reset accumulated durations that weigh too much
        if (totDuration > 60) {
            readyDuration = 0;
            nonReadyDuration = 0;
        }

        // stop() removes the sample that run() already re-posted, so no further checks run after
        // an error.
        if(errorType != null){
            stop();
            callback.onPlaybackError(errorType);
        }
    }

    /**
     * Returns null until the first state is added.
     */
    private synchronized Map.Entry<Date, PlayerService.PlayerState> latestEntry() {
        return stateHistory.entrySet().iterator().hasNext() ? stateHistory.entrySet().iterator().next() : null;
    }

    private synchronized long getReadyDuration() {
        long totReadyDuration = readyDuration;
        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        if(latest != null && latest.getValue() == PlayerService.PlayerState.STATE_READY){

            // Integer division floors each interval to whole seconds, e.g. 2,999 ms counts as 2.
            totReadyDuration += (Calendar.getInstance().getTime().getTime() - latest.getKey().getTime()) / 1000;

        }
        return totReadyDuration;
    }

    private synchronized long getNonReadyDuration() {
        long totNonReadyDuration = nonReadyDuration;
        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        if(latest != null &&
           latest.getValue() != PlayerService.PlayerState.STATE_READY){

            totNonReadyDuration += (Calendar.getInstance().getTime().getTime() - latest.getKey().getTime()) / 1000;

        }
        return totNonReadyDuration;
    }

    public synchronized void addPlayerState(PlayerService.PlayerState playerState) {

        Date newDate = Calendar.getInstance().getTime();

        Map.Entry<Date, PlayerService.PlayerState> latestEntry = latestEntry();

        // Time is credited only when the state switches between ready and not ready. Between two
        // non-ready states, such as preparing then buffering, nothing is added, and the newer
        // timestamp becomes the start of the open interval.
        if(playerState != PlayerService.PlayerState.STATE_READY &&
           latestEntry != null &&
           latestEntry.getValue() == PlayerService.PlayerState.STATE_READY){
            long diff = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
            readyDuration += diff/1000;
        }
        else
        if(playerState == PlayerService.PlayerState.STATE_READY &&
           latestEntry != null &&
           latestEntry.getValue() != PlayerService.PlayerState.STATE_READY){
            long diff = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
            nonReadyDuration += diff/1000;
        }

        stateHistory.put(newDate, playerState);

        if (!stateCounts.containsKey(playerState)) {
            stateCounts.put(playerState, 0);
        }

        stateCounts.put(playerState, stateCounts.get(playerState) + 1);
    }

    public interface IPlayerStateObserver {
        public void onPlaybackError(PlayerStateObserverErrorType errorType);
    }
}
