/*
 * Opens an alarm screen in a new task for queued work items that carry a true "service_alarm"
 * boolean extra. Callers go through enqueue, which hands the intent to JobIntentService.
 * onHandleWork then builds the activity intent and copies the "alarm" string extra onto it.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dratara.base.AlarmActivity;

public class AlarmService extends JobIntentService {

    private static String logTag = "AlarmService";

    public static void enqueue(Context context, Intent intent) {
        // Every call uses the same job id 1, so all work for this service is queued under one job.
        enqueueWork(context, AlarmService.class, 1, intent);
    }


    @Override
    public void onHandleWork(Intent intent) {
        // Intents without this extra, or with it false, are dropped without any action.
        if (intent.getBooleanExtra("service_alarm", false)) {
            Log.d(logTag, "onHandleIntent() service_alarm");

            // Prefer the app's own AlarmActivity, fall back to the base one
            Intent intentAlarm;
            try {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                // The class name is the running package name plus ".AlarmActivity". If no such
                // class exists, the catch below uses the base activity.
                intentAlarm = new Intent(getBaseContext(), Class.forName(packageInfo.packageName + ".AlarmActivity"));
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                intentAlarm = new Intent(getBaseContext(), AlarmActivity.class);
            }
            intentAlarm.putExtra("alarm", intent.getStringExtra("alarm"));
            // NEW_TASK is needed because the start comes from the application context rather than
            // an activity; CLEAR_TOP reuses an existing instance on top of its task.
            intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getApplication().startActivity(intentAlarm);

        }
    }



}
