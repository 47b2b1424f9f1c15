/*
 * Fragment that shows a banner ad unless the user is premium, and reports to a host activity that
 * implements AdCallback. setPremiumManager must be called before the view is created: with no
 * manager onCreateView returns null and onActivityCreated stops before touching the view, so no ad
 * appears. When premium, no view is made and onClose fires at once. Otherwise the banner is built,
 * colored from string resources, placed in AdsLayout and loaded, and a close button appears 15
 * seconds after a load that either closes or asks for premium.
 */
package com.app.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.app.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public abstract class BaseAdFragment extends Fragment {
    public interface AdCallback {
        void onClose();

        void onLoaded();
    }

    private AdView adView;
    private AdCallback callback;
    private PremiumManager premiumManager;
    private boolean adsHidden = false;
    /**
     * 15 * 1000 = 15000 ms between an ad loading and the close button becoming visible.
     */
    private int closeDelayMillis = 15 * 1000;

    public BaseAdFragment setPremiumManager(PremiumManager manager) {
        premiumManager = manager;
        return this;
    }

    protected abstract String getKeyword();
    protected abstract String getAdUnitId();
    protected abstract void onAdsReady();

    protected int getAdsLayoutId() {
        return R.layout.ads;
    }

    /**
     * True when there is no manager, or when the manager reports not premium, which also needs
     * isSkipBilling to return false.
     */
    public boolean shouldShowAds() {

        if(premiumManager == null || premiumManager.isPremium() == false) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback is taken from the activity only when it implements AdCallback; otherwise
        // every callback call below is skipped.
        if (getActivity() instanceof AdCallback)
            callback = (AdCallback) getActivity();

        if (premiumManager == null) {
            return;
        }

        if (shouldShowAds() == false) {
            if(callback != null)
                callback.onClose();
            return;
        }

        // The close button starts hidden and is revealed only by the delayed runnable in
        // onAdLoaded.
        getView().findViewById(R.id.bAdsClose).setVisibility(View.GONE);
        getView().findViewById(R.id.bAdsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is allowed once ads are hidden or the user is premium; otherwise
                // requirePremium opens the purchase dialog instead of closing.
                if (adsHidden || premiumManager.isPremium()) {
                    if (callback != null)
                        callback.onClose();
                    return;
                }

                premiumManager.requirePremium();
            }
        });

        adView = new AdView(getActivity());
        adView.setAdUnitId(getAdUnitId());
        adView.setAdSize(AdSize.BANNER);
        Bundle extras = new Bundle();
        extras.putString("color_bg", getString(R.string.ColorBackgroundAdsTxt));
        extras.putString("color_bg_top", getString(R.string.ColorBackgroundAdsTxt));
        extras.putString("color_border", getString(R.string.ColorBackgroundAdsTxt));
        extras.putString("color_link", getString(R.string.ColorTextLinkAds));
        extras.putString("color_text", getString(R.string.ColorTextAds));
        extras.putString("color_url", getString(R.string.ColorTextLinkAds));

        AdMobExtras adMobExtras = new AdMobExtras(extras);
        LinearLayout ll = getView().findViewById(R.id.AdsLayout);
        // Index 0 places the banner before any other child of AdsLayout.
        ll.addView(adView, 0);

        AdRequest ar = new AdRequest.Builder().addNetworkExtras(adMobExtras).addKeyword(getKeyword()).build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Without a callback or a view nothing is scheduled, so the close button then
                // stays hidden.
                if (callback != null && getView() != null) {
                    // Show the close button after a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The view is checked again because the fragment may have lost it
                            // during the 15 second wait.
                            if (getView() != null) {
                                getView().findViewById(R.id.bAdsClose).setVisibility(View.VISIBLE);
                            }
                        }
                    }, closeDelayMillis);
                    callback.onLoaded();
                }
            }
        });
        adView.loadAd(ar);
        adView.refreshDrawableState();

        onAdsReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (premiumManager == null) {
            return null;
        }

        // A null view here is why onActivityCreated must return before its getView calls in the
        // same cases.
        if (premiumManager.isPremium() == true) {
             return null;
        }

        view = inflater.inflate(getAdsLayoutId(), null);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The ad view made in onActivityCreated leaves with the fragment's view.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }
}
