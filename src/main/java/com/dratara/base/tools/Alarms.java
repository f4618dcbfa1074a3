/*
 * Keeps the alarm list as one JSON array string in SharedPreferences under the key "alarms"; each
 * method that changes it reads the whole array through getAlarms, edits it and writes it back with
 * commit. The list-handling methods are static synchronized, so two callers in one process cannot
 * interleave a read and a write. An alarm needs a "time" string in H:mm form, a "weekdays" array
 * of seven booleans starting on Monday and an "enabled" flag for filtered reads.
 * getNextAlarm(JSONObject) turns one alarm into its next ring time, and the next and previous
 * lookups and the toast build on it.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.dratara.base.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarms {

	private static String ALARMS_KEY = "alarms";
	
	/**
	 * Appends at the end, so the new alarm's position equals the old length; nothing stops
	 * duplicates.
	 */
	public synchronized static void addAlarm(SharedPreferences preferences, JSONObject alarm) throws JSONException {
		JSONArray alarms = getAlarms(preferences, true);
		alarms.put(alarm);
		preferences.edit().putString(ALARMS_KEY, alarms.toString()).commit();
	}
	
	
	/**
	 * Overwrites the entry at position; an index past the end pads the array with nulls first.
	 */
	public synchronized static void updateAlarm(SharedPreferences preferences, int position, JSONObject alarm) throws JSONException {
		JSONArray alarms = getAlarms(preferences, true);
		alarms.put(position, alarm);
		preferences.edit().putString(ALARMS_KEY, alarms.toString()).commit();
	}
	
	
	/**
	 * Rebuilds the array without index position instead of removing in place; a position outside
	 * the range rewrites the list unchanged.
	 */
	public synchronized static void removeAlarm(SharedPreferences preferences, int position) throws JSONException {
		JSONArray alarms = getAlarms(preferences, true);
		JSONArray tmp = new JSONArray();
		for (int i = 0; i < alarms.length(); i++) {
			if (i != position)
				tmp.put( alarms.getJSONObject(i) );
		}
		preferences.edit().putString(ALARMS_KEY, tmp.toString()).commit();
	}
	
	
	/**
	 * The entry at position must exist; the flag written here is what getAlarms filters on when
	 * allAlarms is false.
	 */
	public synchronized static void changeAlarmState(SharedPreferences preferences, int position, boolean state) throws JSONException {
		JSONArray alarms = getAlarms(preferences, true);
		alarms.getJSONObject(position).put("enabled", state);
		preferences.edit().putString(ALARMS_KEY, alarms.toString()).commit();
		
	}
	
	
	/**
	 * @return true if the alarm was moved
	 */
	public synchronized static boolean moveAlarmPosition(SharedPreferences preferences, int from, int to) throws JSONException {
		boolean change = false;
		JSONArray alarms = getAlarms(preferences, true);
		// Rejects a no-op move, a list shorter than two and a target outside the range; from must
		// be a valid index or getJSONObject throws.
		if (from != to && alarms.length() > 1 && to >= 0 && to < alarms.length()) {
			JSONObject oSource = alarms.getJSONObject(from); 
			JSONArray json = new JSONArray();
			// Copies every entry but the moved one and inserts it before index to when moving
			// toward the front, after it otherwise: [A,B,C,D] with from 3, to 1 gives A,D,B,C;
			// with from 0, to 2 gives B,C,A,D.
			for (int i = 0; i < alarms.length(); i++) {
				if (i == to && from > to ) 
					json.put(oSource);
				// The identity check works because getJSONObject hands back the stored object
				// itself each time.
				if (alarms.getJSONObject(i) != oSource)
					json.put( alarms.getJSONObject(i) );
				if (i == to && from < to )
					json.put(oSource);
			}
			preferences.edit().putString(ALARMS_KEY, json.toString()).commit();
			change = true;
		}
		return change;
	}
	
	
	/**
	 * @param allAlarms if false, only the enabled alarms are returned
	 */
	public synchronized static JSONArray getAlarms(SharedPreferences preferences, boolean allAlarms) throws JSONException {
		// A missing key reads as an empty array. With allAlarms false,
		// getBoolean("enabled") throws for an entry without that field.
		JSONArray alarms = new JSONArray(preferences.getString(ALARMS_KEY, new JSONArray().toString()));
		// The filtered result is a new array, so its indexes do not match the stored positions
		// that updateAlarm, removeAlarm and the others expect.
		if (!allAlarms) {
			JSONArray activeAlarms = new JSONArray();
			for (int i = 0; i < alarms.length(); i++) {
				JSONObject alarm = alarms.getJSONObject(i);
				if (alarm.getBoolean("enabled")) {
					activeAlarms.put(alarm);
				}
			}
			return activeAlarms;
		} else {
			return alarms;
		}
	}
	
	
	/**
	 * Keeps the enabled alarm whose next ring time is the latest of all; the <= lets a later entry
	 * win ties, and null comes back when none rings.
	 */
	public synchronized static JSONObject getPrevAlarm(SharedPreferences preferences) throws JSONException {
		JSONObject oPrevAlarm = null;
		JSONArray alarms = Alarms.getAlarms(preferences, false);
		Calendar latestCalendar = null;
		for (int i = 0; i < alarms.length(); i++) {
			JSONObject alarm = alarms.getJSONObject(i);
			GregorianCalendar alarmCalendar = Alarms.getNextAlarm(alarm);
			if (alarmCalendar != null) {
				if (latestCalendar == null || latestCalendar.compareTo(alarmCalendar) <= 0) {
					latestCalendar = alarmCalendar;
					oPrevAlarm = alarm;
				}
			}
		}
		return oPrevAlarm;
	}
	
	public synchronized static JSONObject getNextAlarm(SharedPreferences preferences) throws JSONException {
		JSONObject oNextAlarm = null;
		JSONArray alarms = Alarms.getAlarms(preferences, false);
		Calendar soonestCalendar = null;
		for (int i = 0; i < alarms.length(); i++) {
			JSONObject alarm = alarms.getJSONObject(i);
			GregorianCalendar alarmCalendar = Alarms.getNextAlarm(alarm);
			if (alarmCalendar != null) {
				// The >= lets a later entry with the same ring time replace an earlier one; null
				// when no enabled alarm has a weekday set.
				if (soonestCalendar == null || soonestCalendar.compareTo(alarmCalendar) >= 0) {
					soonestCalendar = alarmCalendar;
					oNextAlarm = alarm;
				}
			}
		}
		return oNextAlarm;
	}
	
	
	/**
	 * Starts from now with the alarm's hour and minute and zero seconds, then walks forward day by
	 * day to an enabled weekday whose time still lies ahead.
	 */
	public synchronized static GregorianCalendar getNextAlarm(JSONObject alarm) throws JSONException {
		GregorianCalendar currentCalendar = new GregorianCalendar();
		GregorianCalendar calendar = new GregorianCalendar();
		// Each part must be numeric, or parseInt throws NumberFormatException.
		String[] sTime = alarm.getString("time").split(":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sTime[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(sTime[1]));
		calendar.set(Calendar.SECOND, 0);
		JSONArray jsonAlarmWeekdays = alarm.getJSONArray("weekdays");
		List<String> listAlarmWeekdays = new ArrayList<String>();
		for (int i = 0; i < jsonAlarmWeekdays.length(); i++) {
			// Flags are kept as the strings "true" and "false" so that contains("true") below can
			// test them.
			listAlarmWeekdays.add(String.valueOf(jsonAlarmWeekdays.getBoolean(i)));
		}
		// Sets the range of days from sunday -> saturday: 0 = sunday; 6 = saturday.
		listAlarmWeekdays.add(0, listAlarmWeekdays.get(6));
		listAlarmWeekdays.remove(7);
		// An alarm with no weekday enabled never rings.
		if (!listAlarmWeekdays.subList(0, 7).contains("true"))
			return null;
		// The loop always ends because at least one weekday is enabled: within at most eight
		// passes it reaches an enabled day whose time lies ahead.
		boolean dayToday = true;
		// Today is checked first without adding a day, and a time already passed today moves on to
		// the next enabled day.
		while (true) {
			if (!dayToday)
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one; on a
			// Monday at 08:00 with time 07:30 and only Monday enabled, today is past, so days are
			// added until next Monday 07:30.
			Boolean isAlarmActive = Boolean.valueOf(listAlarmWeekdays.get(calendar.get(Calendar.DAY_OF_WEEK) - 1));
			if (isAlarmActive) {
				if (calendar.compareTo(currentCalendar) > 0) {
					break;
				}
			}
			dayToday = false;
		}
		return calendar;
	}
	
	
	public static void showNextAlarmToast(SharedPreferences preferences, Context context) throws JSONException {
		// The matching alarm is turned into a ring time again below, both times measured from the
		// current clock.
		JSONObject nextAlarm = Alarms.getNextAlarm(preferences);
		
		String toastText;
		if (nextAlarm != null) {
			//calculate the time spread between next alarm and now
			GregorianCalendar calendarNextAlarm = Alarms.getNextAlarm(nextAlarm);
			long now = Calendar.getInstance().getTimeInMillis();
			long alarmTime = calendarNextAlarm.getTimeInMillis();
			// The gap is split into whole hours and leftover minutes, dropping seconds: 9,000,000
			// ms gives 2 hours and 30 minutes.
			long timeLeft = alarmTime - now;
			long hours = timeLeft/(60*60*1000);
			timeLeft -= hours*60*60*1000;
			long minutes = timeLeft/(60*1000);
			
			String timeTxt = "";
			
	        // In 12-hour mode the am or pm suffix is appended by hand after an hh pattern; the
	        // weekday name follows the default locale.
	        if (!DateFormat.is24HourFormat(context)){
	        	timeTxt += new SimpleDateFormat("E, hh:mm").format(calendarNextAlarm.getTime());
	            if (calendarNextAlarm.get(GregorianCalendar.AM_PM) == Calendar.PM)
	            	timeTxt += " pm";
	            else
	            	timeTxt += " am";
	        } else {
	        	timeTxt += new SimpleDateFormat("E, HH:mm").format(calendarNextAlarm.getTime());
	        }
	
			// The resource text must hold the placeholders HOURS, MINUTES and TIME, which are
			// replaced literally.
			toastText = context.getString(R.string.nextProfileStarts).replace("HOURS", String.valueOf(hours)).replace("MINUTES", String.valueOf(minutes)).replace("TIME", timeTxt);
		} else {
			// Used when no enabled alarm has a ring time.
			toastText = context.getString(R.string.profileDeActivated);
		}
		Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * 
	 * @param timeString: hh:mm
	 * @return formatted time
	 */
	public static String getFormattedTime(Context context, String timeString) {
		String[] units = timeString.split(":"); //will break the string up into an array
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Only hour and minute are set on today's date, and Integer.valueOf throws for non-numeric
		// parts; in 12-hour mode "19:05" comes out as 07:05 followed by the locale's PM marker.
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(units[0])); //first element
		calendar.set(Calendar.MINUTE, Integer.valueOf(units[1])); //second element
		CharSequence time = "";
		if (DateFormat.is24HourFormat(context)) {
			time = DateFormat.format("HH:mm", calendar);
		} else {
			time = DateFormat.format("hh:mm a", calendar);
		}
		return time.toString();
	}
}
