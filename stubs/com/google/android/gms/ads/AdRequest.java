/*
 * Stand-in for the mobile ads request (see AdView); the placeholder banner needs nothing of it.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdRequest {

    public static class Builder {
        /**
         * Both adders drop their argument; the real builder keeps it in the request.
         */
        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
