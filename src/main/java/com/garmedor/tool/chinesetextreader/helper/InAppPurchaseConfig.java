/*
 * Supplies PremiumManager's billing settings: the public key, the product id for the premium
 * purchase, billing left on, and the localized message that asks the user to buy.
 */
package com.garmedor.tool.chinesetextreader.helper;

import com.app.base.PremiumManager;
import com.garmedor.tool.chinesetextreader.R;

public class InAppPurchaseConfig extends PremiumManager {
    @Override
    protected String getBillingPublicKey() {
        return "YOUR_BASE64_BILLING_PUBLIC_KEY";
    }

    @Override
    protected String getSku() {
        return "ctr_advanced_key";
    }

    @Override
    protected boolean isSkipBilling() {
        return false;
    }

    @Override
    protected String getPremiumMessage() {
        return getActivity().getString(R.string.MsgGoBuyInApp);
    }
}
