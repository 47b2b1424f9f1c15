/*
 * Stand-in for the Play Store inventory of owned products (see BillingHelper).
 */
package com.iab.store.billing.util;

import java.util.Set;

public class Inventory {
    private final Set<String> purchasedSkus;

    Inventory(Set<String> purchasedSkus) {
        this.purchasedSkus = purchasedSkus;
    }

    public boolean hasPurchase(String sku) {
        return purchasedSkus.contains(sku);
    }
}
