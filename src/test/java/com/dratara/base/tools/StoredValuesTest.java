/*
 * Checks, under Robolectric, two helpers that keep values in the app's default shared preferences.
 * FavouritesManager stores JSON stations and tells them apart by id. TimeHelper stores a timestamp
 * and a call count per key.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredValuesTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void favouritesAreAddedOnceFoundAndRemovedById() throws Exception {
        // The second add is a copy made by parsing the first one's JSON text, so the count of 2
        // below shows that duplicates are caught by id, not by object identity.
        JSONObject station = new JSONObject().put("id", 7).put("title", "Station 07");
        FavouritesManager.addStream(preferences, station);
        FavouritesManager.addStream(preferences, new JSONObject(station.toString()));
        FavouritesManager.addStream(preferences, new JSONObject().put("id", 8));

        assertEquals(2, FavouritesManager.getStreams(preferences).length());
        // An object carrying only the id is enough for isFavourite to match the stored station.
        assertTrue(FavouritesManager.isFavourite(preferences, new JSONObject().put("id", 7)));

        FavouritesManager.removeStream(preferences, 7);
        assertFalse(FavouritesManager.isFavourite(preferences, station));
        assertEquals(8, FavouritesManager.getStreams(preferences).getJSONObject(0).getInt("id"));
    }

    @Test
    public void timeHelperKeepsTimestampsSecondsPassedDaysAndCallCounts() {
        TimeHelper timeHelper = new TimeHelper(preferences);
        assertFalse(timeHelper.keyExists("rated"));
        assertEquals(-1, timeHelper.getSecondsPassed("rated"));
        assertFalse(timeHelper.isGreaterOrEqualThan("rated", 0));

        timeHelper.putTimestamp("rated");
        assertTrue(timeHelper.keyExists("rated"));
        assertTrue(timeHelper.isGreaterOrEqualThan("rated", 0));

        // Backdates the timestamp by 3 days and 5 seconds under ts_rated, the key the checks below
        // rely on TimeHelper reading for "rated".
        preferences.edit().putLong("ts_rated", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 5000).commit();
        // 3 * 86400 + 5 = 259205 seconds, with a delta of 1 for time spent between the write and
        // the read.
        assertEquals(3 * 24 * 3600 + 5, timeHelper.getSecondsPassed("rated"), 1);
        // Whole days count: 3 days and 5 seconds meets 3 but not 4.
        assertTrue(timeHelper.isGreaterOrEqualThan("rated", 3));
        assertFalse(timeHelper.isGreaterOrEqualThan("rated", 4));

        timeHelper.increaseCallCount("rated");
        timeHelper.increaseCallCount("rated");
        assertEquals(2, timeHelper.getCallCount("rated"));
        assertTrue(timeHelper.keyExists("rated"));
    }
}
