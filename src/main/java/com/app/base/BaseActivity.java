/*
 * Base screen that inflates a subclass layout, restores a KeyValueStore kept across configuration
 * changes, and swaps fragments with slide or fade animations. onCreate sets the content view
 * before calling setupViews, so subclasses can look up views there. The store that
 * onRetainCustomNonConfigurationInstance fills through saveState is the one onCreate gets back
 * after a restart; otherwise an empty store is used. Activity results go first to the
 * PremiumManager's billing helper, and lifecycle steps are pushed as numbers into a
 * BehaviorSubject.
 */
package com.app.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.app.R;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Timer;

public abstract class BaseActivity extends FragmentActivity {
    private KeyValueStore state;
    private BehaviorSubject<Integer> lifecycleSubject;
    private PremiumManager premiumManager;
    protected abstract int getLayoutId();

    protected abstract void setupViews();

    public void showFragment(Fragment fragment, int container, boolean stack) {
        if (fragment == null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Stacked replacements slide and are added to the back stack, so Back reverses them;
        // unstacked ones fade and cannot be undone with Back.
        if (stack) {
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
            ft.addToBackStack(null);
        } else {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        }

        ft.replace(container, fragment).commit();
    }

    public void popFragment(Fragment fragment, int container, boolean transition) {
        if (fragment == null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // With a transition the fragment is removed and the back stack is popped as well, undoing
        // an entry added by showFragment with stack true; otherwise only the removal happens.
        if (transition) {
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
            ft.remove(fragment).commit();
            getSupportFragmentManager().popBackStack();
        } else {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.remove(fragment).commit();
        }
    }

    public FragmentActivity asFragmentActivity() {
        return this;
    }

    public PremiumManager getPremiumManager() {
        return premiumManager;
    }

    public KeyValueStore getState() {
        return state;
    }

    /**
     * The manager must be non-null, and attachActivity must run before startBillingSetup: it
     * stores the activity the BillingHelper is built with and loads the saved premium flag, which
     * needs that context.
     */
    public void setPremiumManager(PremiumManager manager) {
        premiumManager = manager;
        // Attach the activity
        premiumManager.attachActivity(this);
        premiumManager.startBillingSetup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            // super sees the result only when a manager and helper exist and the helper reports it
            // did not handle it; an IllegalStateException from the helper is logged and swallowed.
            if (premiumManager != null) {
                if (premiumManager.getBillingHelper() != null) {
                    // Pass on the activity result to the helper for handling
                    if (!premiumManager.getBillingHelper().handleActivityResult(requestCode,
                            resultCode, data)) {
                        // not handled, so handle it ourselves
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        } catch (IllegalStateException ex) {
            Log.e("TG_BASE_ACTIVITY", "IAP Object Failure");
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A fresh store is built on each configuration change; saveState is where subclasses put
        // the entries onCreate will read back.
        KeyValueStore state = new KeyValueStore();
        saveState(state);
        return state;
    }

    protected void saveState(KeyValueStore state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        Object obj = getLastCustomNonConfigurationInstance();

        if (obj != null) {
            Log.d("TG_BASE_ACTIVITY", "Restore previous state");
            state = (KeyValueStore)obj;

            // A retained Timer under SAV_ADS_TSK has its cancelled tasks purged, while the timer
            // itself stays in the store.
            if (state.getEntry("SAV_ADS_TSK") != null && state.getEntry("SAV_ADS_TSK").getValue() != null) {
                ((Timer)state.getEntry("SAV_ADS_TSK").getValue()).purge();
            }
        } else {
            state = new KeyValueStore();
        }

        // Values pushed are 1 on create, 2 on pause, 3 on restart, 4 on resume and 5 on destroy; a
        // BehaviorSubject replays the latest one to each new subscriber.
        lifecycleSubject = BehaviorSubject.create();
        lifecycleSubject.onNext(1);

        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleSubject.onNext(5);
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleSubject.onNext(2);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        lifecycleSubject.onNext(3);
    }

    @Override
    public void onResume() {
        super.onResume();

        lifecycleSubject.onNext(4);
    }
}
