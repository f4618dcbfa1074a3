/*
 * Drives a real PlayerService from a PlayerActivity subclass against the local station server
 * started by TestSupport.server(), and checks what the activity hears back. Each test binds the
 * service in setUp, calls play() or another activity method, and then polls with waitFor until the
 * recorded callbacks or the server's open-stream count reach the expected state. Private player
 * internals are reached by reflection through field() to check the renderer's stream type and
 * volume and that the state observer has stopped. tearDown releases the activity and drains the
 * main looper so no queued work carries into the next test.
 */
package com.dratara.base.player;

import static com.dratara.base.TestSupport.field;
import static com.dratara.base.TestSupport.server;
import static com.dratara.base.TestSupport.openStreams;
import static com.dratara.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.dratara.base.TestSupport;
import com.dratara.base.tools.IncreaseVolumeTimer;
import com.google.android.exoplayer.demo.player.DemoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** A PlayerActivity as an app writes one: it records what the service reports. */
    public static class ListeningActivity extends PlayerActivity {
        /**
         * States and volumes are wrapped in synchronized lists so that waitFor's reads on the test
         * thread and appends from whichever thread delivers the callback do not interfere.
         */
        final List<PlayerService.PlayerState> states = Collections.synchronizedList(new ArrayList<PlayerService.PlayerState>());
        final List<PlayerResponseReceiver.PLAYER_ERROR_TYPE> errors = new ArrayList<>();
        final List<String> urls = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        final List<Float> volumes = Collections.synchronizedList(new ArrayList<Float>());
        /**
         * Counts onNoMetaDataReceived calls rather than storing them, since the call carries no
         * value.
         */
        int noMetadata = 0;

        @Override public void onPlayerStateChanged(PlayerService.PlayerState playerState) { states.add(playerState); }
        @Override public void onPlayerError(PlayerResponseReceiver.PLAYER_ERROR_TYPE errorType) { errors.add(errorType); }
        @Override public void onAudioUrlChanged(String url) { urls.add(url); }
        @Override public void onMetaDataReceived(String streamtitle) { titles.add(streamtitle); }
        @Override public void onNoMetaDataReceived() { noMetadata++; }

        @Override
        public void setVolume(float volume, int streamType) throws RemoteException {
            // The value is recorded before delegating, so the fade test sees every step the timer
            // asks for.
            volumes.add(volume);
            super.setVolume(volume, streamType);
        }
    }

    private PlayerService service;
    private ActivityController<ListeningActivity> controller;
    private ListeningActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started first so that bedr.api.url is set before the service or activity
        // can make a request.
        server();
        // The service must exist before the activity is built, so that the activity's bindService
        // is answered with this instance's binder.
        service = TestSupport.bindPlayerService();
        controller = Robolectric.buildActivity(ListeningActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is released and the looper drained, so that a player still running cannot
        // deliver callbacks into the next test.
        activity.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DemoPlayer demoPlayer() {
        // Reads the service's private player, then that object's demoPlayer; the release test
        // expects this to be null once the activity has released the player.
        return (DemoPlayer) field(field(service, "player"), "demoPlayer");
    }

    @Test
    public void playlistPlaysAndTheActivityHearsReadyTheUrlAndTheTitles() throws Exception {
        // The playlist resolves to stream/rock. The volume 0.5 is expected to reach the renderer
        // unchanged, and the false flag is expected to select STREAM_MUSIC; the next test passes
        // true and expects STREAM_ALARM.
        activity.play(new String[]{server() + "playlist/rock.m3u"}, 0.5f, false);
        // Waiting for two titles shows that metadata keeps arriving after the first title, not
        // only once.
        waitFor(() -> activity.titles.size() >= 2);

        assertEquals(server() + "stream/rock", activity.urls.get(0));
        assertEquals(PlayerService.PlayerState.STATE_PREPARING, activity.states.get(0));
        assertTrue(activity.states.contains(PlayerService.PlayerState.STATE_READY));
        assertEquals("The Rockers - First Light", activity.titles.get(0));
        assertEquals("Amp Band - Morning Drive", activity.titles.get(1));
        assertEquals(AudioManager.STREAM_MUSIC, demoPlayer().getAudioRenderer().streamType);
        assertEquals(0.5f, demoPlayer().getAudioRenderer().volume, 0f);
    }

    @Test
    public void streamWithoutMetadataIsHeardAsSuch() throws Exception {
        activity.play(new String[]{server() + "playlist/talk.asx"}, 1f, true);
        waitFor(() -> activity.noMetadata == 1);

        assertEquals(server() + "stream/talk", activity.urls.get(0));
        assertTrue(activity.titles.isEmpty());
        assertEquals(AudioManager.STREAM_ALARM, demoPlayer().getAudioRenderer().streamType);
    }

    @Test
    public void forbiddenEntryIsSkippedForTheNext() throws Exception {
        activity.play(new String[]{server() + "playlist/skip.m3u"}, 1f, false);
        waitFor(() -> !activity.titles.isEmpty());

        // The forbidden first entry is still reported as a URL, but the player moves on to the
        // next entry without raising an error.
        assertEquals(List.of(server() + "stream/forbidden", server() + "stream/rock"), activity.urls);
        assertTrue(activity.errors.isEmpty());
    }

    @Test
    public void loneForbiddenEntryArrivesAsForbidden() throws Exception {
        activity.play(new String[]{server() + "stream/forbidden"}, 1f, false);
        waitFor(() -> !activity.errors.isEmpty());

        assertEquals(PlayerResponseReceiver.PLAYER_ERROR_TYPE.FORBIDDEN, activity.errors.get(0));
        // With no further entry to fall back to, FORBIDDEN is reported and the last state the
        // activity hears is IDLE.
        assertEquals(PlayerService.PlayerState.STATE_IDLE, activity.states.get(activity.states.size() - 1));
    }

    @Test
    public void emptyPlaylistArrivesAsUnknownError() throws Exception {
        activity.play(new String[]{server() + "playlist/missing.m3u"}, 1f, false);
        waitFor(() -> !activity.errors.isEmpty());

        assertEquals(PlayerResponseReceiver.PLAYER_ERROR_TYPE.UNKNOWN, activity.errors.get(0));
        assertTrue(activity.urls.isEmpty());
    }

    @Test
    public void releaseClosesThePlayerAndItsStream() throws Exception {
        int streams = openStreams();
        activity.play(new String[]{server() + "stream/rock"}, 1f, false);
        waitFor(() -> activity.states.contains(PlayerService.PlayerState.STATE_READY));
        // The server's count can lag behind READY, so it is awaited separately from the state.
        waitFor(() -> openStreams() == streams + 1);

        activity.release();
        waitFor(() -> openStreams() == streams);
        assertNull(demoPlayer());
    }

    @Test
    public void volumeFadesInOnTheCubicCurveToItsMaximum() throws Exception {
        // Playback starts at volume 0, and the volumes recorded while starting are cleared, so
        // only the timer's calls are counted.
        activity.play(new String[]{server() + "stream/rock"}, 0f, false);
        waitFor(() -> activity.states.contains(PlayerService.PlayerState.STATE_READY));
        activity.volumes.clear();

        new IncreaseVolumeTimer(activity, 0.8f, 4, false).start();
        waitFor(() -> activity.volumes.size() == 5, 8000);
        // The extra pause, followed by the size check, shows that no further steps arrive after
        // the maximum is reached.
        Thread.sleep(1500);

        // Steps follow 0.8 × (i/4)³ for i = 0..4. For example, i = 2 gives 0.8 × 8/64 = 0.1, and i
        // = 4 gives the full 0.8.
        float[] expected = {0f, 0.8f / 64, 0.8f * 8 / 64, 0.8f * 27 / 64, 0.8f};
        assertEquals(expected.length, activity.volumes.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], activity.volumes.get(i), 1e-6f);
        }
        waitFor(() -> demoPlayer().getAudioRenderer().volume == 0.8f);
    }

    @Test
    public void systemVolumeIsSetOnItsStreamAndRestoredOnClose() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set before a fresh activity is built, so that activity takes 4 as
        // the value to put back when it closes.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        controller = Robolectric.buildActivity(ListeningActivity.class).setup();
        activity = controller.get();

        activity.setSystemVolume(7, true);
        activity.setSystemVolume(9, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the activity returns STREAM_MUSIC to the 4 it found. The alarm stream is not
        // checked.
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void foregroundNotificationOpensTheActivityAndStops() {
        activity.startForeground("Station 01", "07:30");
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Station 01", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("07:30", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ListeningActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.stopForeground(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void streamLeftPreparingReachesTheActivityAsAnError() throws Exception {
        activity.play(new String[]{server() + "stream/stall"}, 1f, false);
        // The long timeout allows for the player's own wait on a stream that never becomes ready
        // before it gives up.
        waitFor(() -> !activity.errors.isEmpty(), 40000);

        assertEquals(PlayerResponseReceiver.PLAYER_ERROR_TYPE.UNKNOWN, activity.errors.get(0));
        assertFalse(activity.states.contains(PlayerService.PlayerState.STATE_READY));
        Object observer = field(service, "playerStateObserver");
        // A stalled stream must also stop the state observer's polling: its handler may no longer
        // hold the sample runnable.
        assertFalse(((Handler) field(observer, "handler")).hasCallbacks((Runnable) field(observer, "sampleRunnable")));
    }

    @Test
    public void playlistParserReadsEachFormatAndSkipsNon200Answers() throws Exception {
        final Set<String> result = new LinkedHashSet<>();
        // A one-element array lets the anonymous callback set the flag that waitFor polls.
        final boolean[] done = {false};
        new PlaylistParser(new PlaylistParser.IParserCallback() {
            @Override
            public void onParsingFinished(Set<String> playlist) {
                result.addAll(playlist);
                done[0] = true;
            }
        }, server() + "playlist/jazz.pls", server() + "playlist/news.ini.asx", server() + "playlist/missing.m3u",
                server() + "playlist/skip.m3u", "http://radio.invalid/live", "http://radio.invalid/more").execute();
        waitFor(() -> done[0]);

        // The LinkedHashSet keeps the order of first arrival and drops repeats. missing.m3u adds
        // nothing, and the PLS, the ASX and skip.m3u together give four distinct streams.
        assertEquals(List.of(server() + "stream/jazz", server() + "stream/rock", server() + "stream/News",
                server() + "stream/forbidden", "http://radio.invalid/live"), new ArrayList<>(result));
    }
}
