/*
 * Stand-in for the in-app billing result of the Play Store helper (see BillingHelper).
 */
package com.iab.store.billing.util;

public class BillingResult {
    static final int OK = 0;
    static final int ERROR = 3;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
