/*
 * Shows a DialogFragment through the activity's support fragment manager, always under the same
 * tag fragment_edit_name.
 */
package com.app.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class DialogHelper {

    public static void showDialog(FragmentActivity activity, DialogFragment dialog) {
        FragmentManager fm = activity.getSupportFragmentManager();
        dialog.show(fm, "fragment_edit_name");
    }
}
