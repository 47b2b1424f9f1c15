/*
 * Stand-in for the mobile ads banner sizes (see AdView).
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    /**
     * Only the height is kept; the real BANNER is also 320 dp wide.
     */
    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    int getHeightDp() {
        return heightDp;
    }
}
