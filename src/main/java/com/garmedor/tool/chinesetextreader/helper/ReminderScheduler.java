/*
 * Manages one repeating broadcast alarm for AlarmReceiver, fired every N hours, where N is the
 * notification frequency preference. All three methods build the same PendingIntent (request code
 * 0, same intent), so they all refer to that one alarm. ensureScheduled looks for the alarm
 * without creating it, scheduleReminder sets it and cancelReminder removes it.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;

public class ReminderScheduler {

    public static void ensureScheduled(Context ctx) {
        boolean alarmUp = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class),
                                                     PendingIntent.FLAG_NO_CREATE) != null;
        if (!alarmUp) {
            scheduleReminder(ctx);
        }
    }

    public static void cancelReminder(Context ctx) {
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), 0);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);
        // Cancelling the PendingIntent as well makes a later ensureScheduled find nothing, so it
        // schedules again.
        mPendingIntent.cancel();
    }

    public static void scheduleReminder(Context ctx) {
        int reminderFrequency = AppPreferences.getNotificationFrequency(ctx);
        // A frequency of 0 means off, and no alarm is set. With 6, the interval is 6 × 3600 × 1000
        // = 21,600,000 ms; the start time 0 has already passed, so the first alarm fires right
        // away.
        if (reminderFrequency != 0) {
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), 0);
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
                                                                                             reminderFrequency * 3600L * 1000,
                                                                                             mPendingIntent);
        }
    }
}
