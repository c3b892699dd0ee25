/*
 * Keeps one app-wide progress dialog that the user cannot cancel: show does nothing while one is
 * on screen, and hide dismisses it only if it is showing.
 */
package com.evdelix.h5microdalanshell.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 全局加载框
 */
public class UiUtils {
    private static ProgressDialog sProgressDialog;

    public static void showProgressDialog(Activity activity) {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            return;
        }
        // A dialog that was dismissed or never shown is replaced by a new one bound to the given
        // activity.
        sProgressDialog = new ProgressDialog(activity);
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
    }
}
