/*
 * Callback taking an int result; PremiumManager.setCallback passes 0 when billing is ready.
 */
package com.app.base;

public interface ResultCallback {
    public void onResult(int resultCode);
}
