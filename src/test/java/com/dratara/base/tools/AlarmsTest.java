/*
 * Exercises Alarms' static helpers on the default SharedPreferences: adding, updating, removing,
 * enabling and reordering alarms, picking the next and previous enabled alarm, working out the
 * next ring time from the time and weekday flags, and formatting times and the next-alarm toast.
 * Alarms are built as JSON objects by alarm(), which places them a number of minutes from now via
 * inMinutes(), so every expectation is relative to the moment the test runs.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dratara.base.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static JSONObject alarm(Calendar at, boolean enabled) throws Exception {
        // The time is written as hour without padding and minute padded to two digits, so 7:05
        // comes out as "7:05". All seven weekday flags are on.
        return new JSONObject().put("time", at.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", at.get(Calendar.MINUTE)))
                .put("enabled", enabled).put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"));
    }

    private static Calendar inMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds of now are kept here. alarm() drops them, because it writes
        // only the hour and minute.
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private String names() throws Exception {
        // Passing true lists disabled alarms as well. The count checks below rely on this, with
        // false giving only the enabled ones.
        JSONArray alarms = Alarms.getAlarms(preferences, true);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < alarms.length(); i++) {
            names.append(alarms.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void alarmsAreAddedUpdatedRemovedEnabledAndMoved() throws Exception {
        for (String name : new String[]{"A", "B", "C", "D"}) {
            Alarms.addAlarm(preferences, alarm(inMinutes(60), true).put("name", name));
        }
        Alarms.updateAlarm(preferences, 3, alarm(inMinutes(60), true).put("name", "E"));
        Alarms.removeAlarm(preferences, 0);
        // After adding A–D, index 3 becomes E (ABCE), and removing index 0 leaves BCE.
        assertEquals("BCE", names());

        Alarms.changeAlarmState(preferences, 1, false);
        // Disabling index 1 (C) leaves two enabled alarms out of three.
        assertEquals(2, Alarms.getAlarms(preferences, false).length());
        assertEquals(3, Alarms.getAlarms(preferences, true).length());

        // Moving index 0 to 2 takes B out and reinserts it at the end, giving CEB. Moving 2 back
        // to 0 restores BCE.
        assertTrue(Alarms.moveAlarmPosition(preferences, 0, 2));
        assertEquals("CEB", names());
        assertTrue(Alarms.moveAlarmPosition(preferences, 2, 0));
        assertEquals("BCE", names());
        assertFalse(Alarms.moveAlarmPosition(preferences, 1, 1));
        // Moving an alarm onto its own place is refused, and so is index 3, which is past the last
        // of three entries.
        assertFalse(Alarms.moveAlarmPosition(preferences, 1, 3));
    }

    @Test
    public void nextAndPreviousAlarmAreTheSoonestAndLatestEnabledOnes() throws Exception {
        assertNull(Alarms.getNextAlarm(preferences));
        Alarms.addAlarm(preferences, alarm(inMinutes(180), true).put("name", "late"));
        Alarms.addAlarm(preferences, alarm(inMinutes(61), true).put("name", "soon"));
        Alarms.addAlarm(preferences, alarm(inMinutes(5), false).put("name", "off"));
        // An alarm with every weekday off never rings, so it must not count as the next alarm even
        // though it is the soonest by time.
        Alarms.addAlarm(preferences, alarm(inMinutes(5), true).put("weekdays", new JSONArray("[false,false,false,false,false,false,false]")));

        assertEquals("soon", Alarms.getNextAlarm(preferences).getString("name"));
        assertEquals("late", Alarms.getPrevAlarm(preferences).getString("name"));
    }

    @Test
    public void passedTimeRingsOnTheNextEnabledWeekday() throws Exception {
        Calendar passed = inMinutes(-1);
        JSONArray weekdays = new JSONArray();
        for (int i = 0; i < 7; i++) {
            // Monday first, while Calendar counts from Sunday = 1.
            weekdays.put(i == (passed.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        }
        // The time is one minute past and only today is enabled, so the next ring falls on the
        // same weekday a week later at the same hour and minute, with seconds cleared.
        GregorianCalendar next = Alarms.getNextAlarm(alarm(passed, true).put("weekdays", weekdays));

        passed.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(passed.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(passed.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(passed.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        assertEquals(0, next.get(Calendar.SECOND));
    }

    @Test
    public void toastTellsTheTimeToTheNextAlarmOrThatNoneIsEnabled() throws Exception {
        Alarms.showNextAlarmToast(preferences, RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profileDeActivated), ShadowToast.getTextOfLatestToast());

        // The stored time drops the current seconds, so the alarm is between 90 and 91 minutes
        // away and the expected text reads 1 hour and 30 minutes.
        Alarms.addAlarm(preferences, alarm(inMinutes(91), true));
        Alarms.showNextAlarmToast(preferences, RuntimeEnvironment.getApplication());
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.contains(" 1 hours and 30 minutes"));
        assertFalse(text, text.contains("TIME"));
    }

    @Test
    public void timeIsFormattedAsTheDeviceShowsIt() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        // The device's 12/24-hour setting decides the form: "24" leaves 19:05 as it is, and "12"
        // turns it into "07:05 PM".
        assertEquals("19:05", Alarms.getFormattedTime(RuntimeEnvironment.getApplication(), "19:05"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("07:05 PM", Alarms.getFormattedTime(RuntimeEnvironment.getApplication(), "19:05"));
    }
}
