/*
 * Robolectric tests of the alarm cycle, run against a bound PlayerService and a test server
 * stream. The first test schedules an alarm and fires its intent into AlarmReceiver. It then runs
 * AlarmService's work by hand, opens AlarmActivity, and checks the display, metadata, fade-in and
 * foreground notification. Pressing Stop must release the player and schedule the alarm stored in
 * the meantime. The second test checks that a disabled alarm leaves nothing scheduled.
 */
package com.dratara.base;

import static com.dratara.base.TestSupport.server;
import static com.dratara.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.AlarmService;
import com.dratara.base.tools.Alarms;
import com.google.android.exoplayer.demo.player.DemoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    private final AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

    /**
     * Every weekday is true, so the next occurrence falls within a day whatever today is.
     */
    private JSONObject alarm(String time) throws Exception {
        JSONObject stream = new JSONObject().put("title", "Station 03")
                .put("urls", new JSONArray().put(server() + "stream/rock"));
        return new JSONObject().put("time", time).put("enabled", true).put("stream", stream).put("volume", 0.6)
                .put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"));
    }

    /** Stops the foreground with startNextAlarm through the service, as AlarmActivity's stop does. */
    private void stopForegroundWithNextAlarm(PlayerService service) throws Exception {
        // Number 6 is the stop-foreground command, matching PlayerService's switch; the bundle
        // asks for the next alarm.
        android.os.Message message = android.os.Message.obtain(null, 6);
        message.getData().putBoolean("startNextAlarm", true);
        new android.os.Messenger(service.onBind(null)).send(message);
        // Idling the main looper runs the service's Handler, which actually handles the message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmIsScheduledRingsAndStopSchedulesTheNext() throws Exception {
        Alarms.addAlarm(preferences, alarm("6:45"));
        PlayerService service = TestSupport.bindPlayerService();
        stopForegroundWithNextAlarm(service);

        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        // Alarms sets the seconds to 0 and keeps the milliseconds of the moment it is asked.
        assertEquals(Alarms.getNextAlarm(alarm("6:45")).getTimeInMillis(), scheduled.getTriggerAtMs(), 1000);

        // The alarm rings: its intent reaches the receiver, which enqueues AlarmService.
        Intent ring = shadowOf(scheduled.operation).getSavedIntent();
        // Sends the exact intent AlarmManager would fire, so the "alarm" extra reaches
        // AlarmReceiver unchanged.
        application.sendBroadcast(ring);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobScheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // enqueue shows up as a pending job for AlarmService.
        assertEquals(AlarmService.class.getName(), jobScheduler.getAllPendingJobs().get(0).getService().getClassName());

        // AlarmService's work starts AlarmActivity with the alarm.
        Intent work = new Intent().putExtra("service_alarm", true).putExtra("alarm", ring.getStringExtra("alarm"));
        // The work is run directly, because the scheduler does not run pending jobs here.
        Robolectric.buildService(AlarmService.class).create().get().onHandleWork(work);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());

        // The alarm screen shows the alarm and plays its station, fading in, in the foreground.
        Alarms.removeAlarm(preferences, 0);
        // The intent still carries 6:45 for the display, while the stored alarm is now 7:15, so
        // Stop must schedule 7:15.
        Alarms.addAlarm(preferences, alarm("7:15"));
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, started).setup();
        AlarmActivity activity = controller.get();
        assertEquals(Alarms.getFormattedTime(activity, "6:45"), ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("Station 03", ((TextView) activity.findViewById(R.id.tvStation)).getText().toString());
        final TextView nowPlaying = activity.findViewById(R.id.tvNowPlaying);
        // Waits for the stream title that the test stream sends as ICY metadata to reach the
        // screen.
        waitFor(() -> nowPlaying.getText().toString().equals("The Rockers - First Light"));
        final Object player = TestSupport.field(service, "player");
        waitFor(() -> {
            float volume = ((DemoPlayer) TestSupport.field(player, "demoPlayer")).getAudioRenderer().volume;
            // Strictly between 0 and 0.6 shows that the fade has begun but not ended; the 5000 ms
            // limit is well below the 30-second fade.
            return volume > 0f && volume < 0.6f;
        }, 5000);
        // The notification title is the station title that onCreate passed to startForeground.
        assertEquals("Station 03", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        // Stop releases the player, leaves the foreground and schedules the next alarm.
        activity.findViewById(R.id.bStop).performClick();
        // Runs the release and stop-foreground messages queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        // A null demoPlayer shows that the release command reached the Player.
        assertNull(TestSupport.field(player, "demoPlayer"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(activity.isFinishing());
        // The next alarm is now the stored 7:15, not the 6:45 that just rang.
        assertEquals(Alarms.getNextAlarm(alarm("7:15")).getTimeInMillis(),
                shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void noEnabledAlarmSchedulesNothing() throws Exception {
        // The only stored alarm is disabled, so the service cancels instead of setting, and no
        // alarm remains.
        Alarms.addAlarm(preferences, alarm("6:45").put("enabled", false));
        stopForegroundWithNextAlarm(TestSupport.bindPlayerService());

        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
