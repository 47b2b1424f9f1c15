/*
 * Stand-in for the receiver of the Play Store's "purchases updated" broadcast (see
 * BillingHelper): it tells its listener of each broadcast it gets.
 */
package com.iab.store.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingBroadcastReceiver extends BroadcastReceiver {
    public interface Listener {
        void onBroadcastReceived();
    }

    private final Listener listener;

    public BillingBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived();
    }
}
