/*
 * Keeps favourite streams as a JSON array string in SharedPreferences under "favourites", matching
 * entries by their integer "id"; each change reads the whole array, edits it and commits it back.
 */
package com.dratara.base.tools;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesManager {

	private static String KEY = "favourites";
	
	
	/**
	 * Skips the add when a stream with the same id is stored; a stream without an integer id never
	 * matches, because isFavourite swallows the lookup error, so it is appended.
	 */
	public synchronized static void addStream(SharedPreferences preferences, JSONObject stream) throws JSONException {
		if (!FavouritesManager.isFavourite(preferences, stream)) {
			JSONArray streams = getStreams(preferences);
			streams.put(stream);
			preferences.edit().putString(KEY, streams.toString()).commit();
		}
	}
	
	
	/**
	 * Drops every entry with this id; a stored entry without an id makes getInt throw and aborts
	 * the whole removal.
	 */
	public synchronized static void removeStream(SharedPreferences preferences, int streamId) throws JSONException {
		JSONArray streams = getStreams(preferences);
		JSONArray tmp = new JSONArray();
		for (int i = 0; i < streams.length(); i++) {
			if (streams.getJSONObject(i).getInt("id") != streamId)
				tmp.put( streams.getJSONObject(i) );
		}
		preferences.edit().putString(KEY, tmp.toString()).commit();
	}
	
	
	public synchronized static boolean isFavourite(SharedPreferences preferences, JSONObject stream) throws JSONException {
		boolean favourite = false;
		JSONArray streams = getStreams(preferences);
		for (int i = 0; i < streams.length(); i++) {
			try {
				// An entry or stream lacking an id is skipped by the empty catch instead of
				// failing the check.
				if (streams.getJSONObject(i).getInt("id") == stream.getInt("id")) {
					favourite = true;
					break;
				}
			} catch (JSONException e) {}
		}
		return favourite;
	}
	
	
	public synchronized static JSONArray getStreams(SharedPreferences preferences) throws JSONException {
		return new JSONArray(preferences.getString(KEY, new JSONArray().toString()));
	}
}
