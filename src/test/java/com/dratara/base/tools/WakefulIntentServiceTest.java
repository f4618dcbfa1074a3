/*
 * Checks that WakefulIntentService holds its wake lock while an intent is handled and releases it
 * afterwards. The lock is read by reflection from the localWakeLock field. Worker records each
 * action together with the lock state, and the test polls for those records because the work runs
 * apart from the calling thread.
 */
package com.dratara.base.tools;

import static com.dratara.base.TestSupport.field;
import static com.dratara.base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakefulIntentServiceTest {

    /** A subclass as an app writes one: its work runs while the wake lock is held. */
    public static class Worker extends WakefulIntentService {
        /**
         * Synchronized because the service adds to it while the test thread reads it.
         */
        static final List<String> done = Collections.synchronizedList(new ArrayList<String>());

        @Override
        protected void onHandleIntent(Intent intent) {
            PowerManager.WakeLock lock = (PowerManager.WakeLock) field(this, "localWakeLock", WakefulIntentService.class);
            done.add(intent.getAction() + (lock.isHeld() ? " held" : " free"));
            super.onHandleIntent(intent);
        }
    }

    @Test
    public void intentsRunUnderTheWakeLockWhichIsReleasedAfterwards() throws Exception {
        Worker worker = Robolectric.buildService(Worker.class).create().get();
        // A null intent yields START_NOT_STICKY; a real intent yields START_STICKY.
        assertEquals(Service.START_NOT_STICKY, worker.onStartCommand(null, 0, 1));

        assertEquals(Service.START_STICKY, worker.onStartCommand(new Intent("first"), 0, 2));
        waitFor(() -> Worker.done.size() == 1);
        assertEquals("first held", Worker.done.get(0));
        PowerManager.WakeLock lock = (PowerManager.WakeLock) field(worker, "localWakeLock", WakefulIntentService.class);
        // The lock is released only after onHandleIntent returns, so this polls instead of
        // checking once.
        waitFor(() -> !lock.isHeld());
    }
}
