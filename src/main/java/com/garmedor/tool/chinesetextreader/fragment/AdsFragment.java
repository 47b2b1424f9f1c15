/*
 * Supplies the base ad fragment with an ad unit id from a string resource, a fixed keyword and its
 * layout. Once ads are ready, it shows the message passed earlier through the chainable
 * setMessage, or hides the message view when no message was set.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.view.View;
import android.widget.TextView;

import com.app.base.BaseAdFragment;
import com.garmedor.tool.chinesetextreader.R;

public class AdsFragment extends BaseAdFragment {
    String message;

    public AdsFragment setMessage(String msg){
        this.message = msg;
        return this;
    }

    @Override
    protected String getAdUnitId() {
        return getString(R.string.AdsPublisherID);
    }

    @Override
    protected String getKeyword() {
        return "china";
    }

    @Override
    protected int getAdsLayoutId() {
        return R.layout.fragment_ads;
    }

    @Override
    protected void onAdsReady() {
        if (message==null){
            getView().findViewById(R.id.adsMessage).setVisibility(View.GONE);
        }else{
            ((TextView)getView().findViewById(R.id.adsMessage)).setText(message);
        }
    }
}
