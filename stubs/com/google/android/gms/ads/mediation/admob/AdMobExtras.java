/*
 * Stand-in for the mobile ads network extras (see AdView); the placeholder banner ignores them.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {
    /**
     * The bundle is dropped; the real class keeps it.
     */
    public AdMobExtras(Bundle extras) {
    }
}
