/*
 * Stand-in for a Play Store purchase record (see BillingHelper); the stand-in never makes one.
 */
package com.iab.store.billing.util;

public class Purchase {
}
