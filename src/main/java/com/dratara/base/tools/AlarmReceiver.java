package com.dratara.base.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that PlayerService sets for the next alarm and hands it to AlarmService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static String logTag = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive()");
        Intent work = new Intent();
        work.putExtra("service_alarm", true);
        work.putExtra("alarm", intent.getStringExtra("alarm"));
        AlarmService.enqueue(context, work);
    }
}
