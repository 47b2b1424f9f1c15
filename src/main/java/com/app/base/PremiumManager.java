/*
 * Tracks whether the user owns the premium SKU, keeps that flag in SharedPreferences and a
 * BehaviorSubject, and drives the in-app billing flow. attachActivity or loadState must come
 * first: setPremium writes preferences through the stored context, and startBillingSetup builds
 * the BillingHelper with the stored activity. After a successful setup the manager registers for
 * purchase-update broadcasts; setup and each broadcast query the inventory, whose listener calls
 * setPremium with whether getSku is owned. Subclasses supply the SKU, public key and dialog
 * message.
 */
package com.app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.app.R;
import com.iab.store.billing.util.BillingBroadcastReceiver;
import com.iab.store.billing.util.BillingHelper;
import com.iab.store.billing.util.BillingResult;
import com.iab.store.billing.util.Inventory;
import com.iab.store.billing.util.Purchase;

import java.security.SecureRandom;

public abstract class PremiumManager implements
        BillingBroadcastReceiver.Listener {

    /**
     * 0 and 1 are the codes stored under PrefPremium and emitted by stateSubject.
     */
    public static int FREE_STATE = 0;
    public static int PREMIUM_STATE = 1;

    private BillingHelper billingClient;
    private BillingBroadcastReceiver.Listener broadcastListener;
    private BillingBroadcastReceiver broadcastReceiver;

    private boolean premium;
    /**
     * Initialized before the constructor body runs, so the constructor can emit FREE_STATE
     * directly instead of calling setPremium, which would need a context that is not yet set.
     */
    private io.reactivex.subjects.BehaviorSubject<Integer> stateSubject = io.reactivex.subjects.BehaviorSubject.create();
    private Activity activity;
    private Context context;
    private ResultCallback callback;
    private boolean ready = false;

    public PremiumManager() {
        stateSubject.onNext(FREE_STATE);
        premium = false;

        inventoryListener =
                new BillingHelper.InventoryListener() {
                    @Override
                    public void onInventoryQueried(BillingResult result,
                                                  Inventory inventory) {
                        Log.d("GT_BASE_PREMIUM_MODE",
                                "Query inventory finished.");

                        // Have we been disposed of in the meantime? If so, quit.
                        if (billingClient == null)
                            return;

                        // Is it a failure?
                        if (result.isFailure()) {
                            Log.e("GT_BASE_PREMIUM_MODE",
                                    "Failed to query inventory: " + result);
                            return;
                        }

                        Log.d("GT_BASE_PREMIUM_MODE",
                                "Query inventory was successful.");

                        // Do we have the premium upgrade?
                        setPremium(inventory.hasPurchase(getSku()));
                    }
                };
    }

    /**
     * Maps the flag to a code, for example true to PREMIUM_STATE 1, writes it with commit so the
     * preference is saved before returning, then emits the code to stateSubject.
     */
    private void setPremium(boolean status) {
        int statusCode = FREE_STATE;
        String statusMessage = "";

        if (status) {
            premium = true;
            statusCode = PREMIUM_STATE;
            statusMessage = "Advanced Mode Enabled";
        } else {
            premium = false;
            statusCode = FREE_STATE;
            statusMessage = "Advanced Mode Disabled";
        }

        Log.d("GT_BASE_PREMIUM_MODE", statusMessage);

        SharedPreferences prefs = context.getSharedPreferences("general_pref", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("PrefPremium", statusCode);
        edit.commit();

        stateSubject.onNext(statusCode);
    }

    public PremiumManager attachActivity(Activity act) {
        activity = act;
        loadState(activity);
        return this;
    }

    /**
     * Any stored value other than PREMIUM_STATE counts as free: a missing key defaults to 0, and a
     * stored 7 is rewritten as 0 by setPremium(false).
     */
    public PremiumManager loadState(Context ctx) {
        context = ctx;
        SharedPreferences prefs = context.getSharedPreferences("general_pref", 0);
        int statusCode = prefs.getInt("PrefPremium", FREE_STATE);

        if (PREMIUM_STATE == statusCode) {
            setPremium(true);
        } else {
            setPremium(false);
        }

        return this;
    }

    protected abstract String getPremiumMessage();

    // Listener that's called when we finish querying the items and subscriptions we
    // own
    private BillingHelper.InventoryListener inventoryListener;

    /**
     * Runs only after a successful setup has registered the receiver, so billingClient is set; if
     * another query is running this one is dropped with a log.
     */
    @Override
    public void onBroadcastReceived() {
        Log.d("GT_BASE_PREMIUM_MODE",
                "Received broadcast notification. Querying inventory.");
        try {
            billingClient.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.AsyncInProgressException ex1) {
            Log.e("GT_BASE_PREMIUM_MODE",
                    "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * If setup is already marked ready the callback runs at once with 0 and is not stored;
     * otherwise it replaces any callback stored before.
     */
    public void setCallback(ResultCallback c) {
        if (ready == true) {
            c.onResult(0);
            return;
        }

        callback = c;
    }

    /**
     * Null defaults; subclasses override getBillingPublicKey and getSku to name a real product.
     */
    protected String getBillingPublicKey() {
        return null;
    }

    protected String getSku() {
        return null;
    }

    /**
     * Returning true makes isPremium report premium whatever billing says.
     */
    protected boolean isSkipBilling() {
        return false;
    }

    /**
     * Each call replaces billingClient with a new BillingHelper and resets ready to false.
     */
    public void startBillingSetup() {
        // Billing Setup
        ready = false;
        billingClient = new BillingHelper(activity,
                getBillingPublicKey());
        billingClient.enableDebugLogging(true);

        broadcastListener = this;

        billingClient.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("GT_BASE_PREMIUM_MODE", "IAP Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("GT_BASE_PREMIUM_MODE",
                            "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingClient == null)
                    return;

                // Register for broadcast messages about updated purchases.
                broadcastReceiver = new BillingBroadcastReceiver(broadcastListener);

                // The receiver was built with this manager as listener, so purchase-update
                // broadcasts lead to onBroadcastReceived and a fresh inventory query.
                IntentFilter broadcastFilter = new IntentFilter(
                        "com.android.vending.billing.PURCHASES_UPDATED");

                getActivity().registerReceiver(broadcastReceiver,
                        broadcastFilter);

                // Now query the inventory of owned items.
                Log.d("GT_BASE_PREMIUM_MODE", "Setup successful. Querying inventory.");

                // If another async billing call is running, this first query is skipped and only
                // logged.
                try {
                    billingClient.queryInventoryAsync(inventoryListener);
                } catch (BillingHelper.AsyncInProgressException ex) {
                    Log.e("GT_BASE_PREMIUM_MODE",
                            "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    public boolean isPremium() {
        if (isSkipBilling() == true) {
            return true;
        }

        return premium;
    }

    public BillingHelper getBillingHelper() {
        return billingClient;
    }

    /**
     * Without a billing client, a callback that reopens this dialog is registered and setup is
     * started; the dialog is not shown on this call.
     */
    public void showPurchaseDialog() {

        if (billingClient == null) {
            setCallback(new ResultCallback() {
                @Override
                public void onResult(int result) {
                    showPurchaseDialog();
                }
            });

            startBillingSetup();

            return;
        }

        // Built on the context from loadState and not cancelable, so it closes only through its
        // Yes or No buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getPremiumMessage())
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(context.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Purchase listener
                                BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {
                                    @Override
                                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                        // The purchase failed
                                        if (result.isFailure()) {
                                            Log.d("GT_BASE_PREMIUM_MODE",
                                                    "Error purchasing: " + result);

                                            Toast.makeText(context,
                                                    R.string.MsgFeedbackPurchaseError,
                                                    Toast.LENGTH_LONG).show();

                                            return;
                                        }

                                        // Right. They bought the thing.
                                        Log.d("GT_BASE_PREMIUM_MODE", "Purchase OK");
                                        Toast.makeText(context, R.string.MsgFeedbackPurchaseThankYou,
                                                Toast.LENGTH_LONG).show();
                                        // Only the in-memory flag changes here; the preference and
                                        // stateSubject change only when setPremium runs.
                                        premium = true;
                                    }
                                };

                                // A fixed request code goes with the purchase flow, plus a random
                                // number from 0 to 999999 passed as a string as its last argument.
                                int BUY_DRIVE_SPACE_REQUEST = 10001;
                                int SAMPLE_SKU_BUY_REQUEST = new SecureRandom().nextInt(1000000);

                                // Both failures to start the flow are only logged; the user sees
                                // no toast for them.
                                try {
                                    billingClient.launchPurchaseFlow(
                                            activity,
                                            getSku(),
                                            BUY_DRIVE_SPACE_REQUEST,
                                            purchaseFinishedListener,
                                            Integer.toString(SAMPLE_SKU_BUY_REQUEST));
                                } catch (IllegalStateException ex) {
                                    Log.e("GT_BASE_PREMIUM_MODE",
                                            "Error launching purchase flow. Illegal State.");
                                } catch (BillingHelper.AsyncInProgressException ex) {
                                    Log.e("GT_BASE_PREMIUM_MODE",
                                            "Error launching purchase flow. Another async operation in progress.");
                                }
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns false at once when not premium; a purchase made from the dialog is reported later
     * through its listener, not through this return value.
     */
    public boolean requirePremium() {
        if (isPremium() == true) {
            return true;
        }

        showPurchaseDialog();

        return false;
    }

    /**
     * Used by the setup callback to register the broadcast receiver on the attached activity.
     */
    protected Activity getActivity() {
        return activity;
    }
}
