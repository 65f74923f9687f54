package com.elvalio.kit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Plain alert dialogs, and the one progress dialog the app shows at a time.
 */
public class AlertUtil {

    private static ProgressDialog progressDialog = null;

    /**
     * An OK dialog; a null listener just closes it.
     */
    public static void show(Activity activity, String title, String message,
                            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showWithCancel(Activity activity, String title, String message, String positiveText,
                                      DialogInterface.OnClickListener positive,
                                      DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .show();
    }

    public static void showProgress(Activity activity, String title, String message) {
        dismissProgress();
        progressDialog = ProgressDialog.show(activity, title, message, true, false);
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
