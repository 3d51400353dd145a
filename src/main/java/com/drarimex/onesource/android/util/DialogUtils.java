/*
 * Shows a two-button confirmation dialog and reports the user's choice through ConfirmCallback.
 */
package com.drarimex.onesource.android.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogUtils {
    /**
     * onConfirm runs for the "Ok" button and onCancel for the "Cancel" button.
     */
    public interface ConfirmCallback {
        void onConfirm();
        void onCancel();
    }

    public static void showConfirmDialog(Context context, String title, String message, ConfirmCallback callback) {
        // The dialog can still be closed with back or a touch outside it, and then neither
        // callback runs.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The callback runs before the dialog closes, and it must not be null.
                callback.onCancel();
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
