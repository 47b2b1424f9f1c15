/*
 * Stand-in for Google Play services' sign-in token service, which the Drive client's
 * GoogleAccountCredential calls. No Google server is reached: the token names the account it was
 * asked for, and the replacement Drive server (stubs/.../DriveReplacementServer) takes it.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected");
        }
        return "token-" + accountName;
    }

    /**
     * Empty here; the real call drops the token from the device's cache.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
