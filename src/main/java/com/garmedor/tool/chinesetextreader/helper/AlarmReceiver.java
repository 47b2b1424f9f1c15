/*
 * On each broadcast, such as the repeating reminder alarm, shows a review notification for one
 * randomly picked word.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReviewNotifier notifier = new ReviewNotifier(context);
        notifier.showReviewNotification();
    }
}
