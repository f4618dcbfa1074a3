/*
 * Keeps the CPU awake while intents wait for the IntentService worker, using a per-instance
 * partial wake lock and a lazily created process-wide one. onStartCommand takes the local lock
 * before queuing each intent, and onHandleIntent releases it when the worker reaches that intent.
 * An intent with "releaseWakelock" set only drops a held local lock. Both locks are
 * reference-counted, so each acquire needs its own release.
 */
package com.dratara.base.tools;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class WakefulIntentService extends IntentService {
    /**
     * Passes null as the worker thread name to IntentService; only subclasses or the package can
     * construct it.
     */
    protected WakefulIntentService() {
        super(null);
    }

    private PowerManager.WakeLock localWakeLock;

    /**
     * Shared by every instance in the process and created once by getStaticWakeLock.
     */
    private static PowerManager.WakeLock staticWakeLock = null;

    /**
     * Synchronized so concurrent callers cannot create two locks.
     */
    private static synchronized PowerManager.WakeLock getStaticWakeLock(final Context context) {
        if (staticWakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            staticWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.dratara.app.AlarmService.Static");
            staticWakeLock.setReferenceCounted(true);
        }
        return staticWakeLock;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Created in onCreate, which runs before any onStartCommand, so the lock exists by then.
        localWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.dratara.app.AlarmService.Local");
        localWakeLock.setReferenceCounted(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent==null){
            // START_NOT_STICKY tells the system not to restart the service for this null intent.
            return Service.START_NOT_STICKY;
        }
        // A release request only drops the local lock if it is currently held
        boolean releaseWakelock = intent.getBooleanExtra("releaseWakelock", false);
        if (releaseWakelock && localWakeLock != null && localWakeLock.isHeld()) {
            // The intent is still queued for the worker before the local lock drops one count.
            super.onStart(intent, startId);
            localWakeLock.release();
            return Service.START_STICKY;
        }
        // Acquired before queuing so one count is held for each pending intent; two queued intents
        // give a count of 2 and need two releases.
        localWakeLock.acquire();
        super.onStart(intent, startId);
        if (getStaticWakeLock(this).isHeld()) {
            getStaticWakeLock(this).release();
        }
        return Service.START_STICKY;
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Releases one count per handled intent; the isHeld check avoids releasing a lock with no
        // counts left.
        if (localWakeLock != null && localWakeLock.isHeld()) {
            localWakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
