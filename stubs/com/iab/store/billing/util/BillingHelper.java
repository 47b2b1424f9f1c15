/*
 * Stand-in for the Play Store in-app billing helper. There is no store here: setup succeeds, the
 * inventory holds only purchases recorded by a test's own call to recordPurchaseForTest, and every
 * purchase flow fails, so the user stays unpaid.
 */
package com.iab.store.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    private static final Set<String> testPurchases = new HashSet<>();

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String publicKey) {
    }

    /** For tests only: the inventory reports this product as bought from now on. */
    public static void recordPurchaseForTest(String sku) {
        testPurchases.add(sku);
    }

    /** For tests only: forgets the purchases recorded by recordPurchaseForTest. */
    public static void clearPurchasesForTest() {
        testPurchases.clear();
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
            }
        });
    }

    /**
     * Never throws AsyncInProgressException here, while the real helper throws it when another
     * async operation is still running.
     */
    public void queryInventoryAsync(final InventoryListener listener) throws AsyncInProgressException {
        final Inventory inventory = new Inventory(new HashSet<>(testPurchases));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryQueried(new BillingResult(BillingResult.OK, "Inventory"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseListener listener, String payload)
            throws AsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(
                        new BillingResult(BillingResult.ERROR, "Billing unavailable"), null);
            }
        });
    }

    /**
     * Always false here, while the real helper returns true for a result that belongs to its own
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
