/*
 * Schedules a one-shot wakeup broadcast with action "Sync" to MyReceiver after a given delay. The
 * PendingIntent is built once with request code 0, so each networkChange call replaces the earlier
 * alarm instead of adding another.
 */
package com.dalvevio.LovePics.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.dalvevio.LovePics.MyReceiver;

public class SyncAlarmScheduler {

    private final AlarmManager alarmManager;
    private final PendingIntent syncIntent;

    public SyncAlarmScheduler(Context context) {
        Intent intent = new Intent(context, MyReceiver.class);
        intent.setAction("Sync");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        syncIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * interval is in milliseconds from now on the elapsed-realtime clock; from KitKat on, setExact
     * is used because plain set may be deferred or batched.
     */
    public void networkChange(final long interval) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    syncIntent);

        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    syncIntent);

        }
    }
}
