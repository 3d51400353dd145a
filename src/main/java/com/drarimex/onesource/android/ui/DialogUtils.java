/*
 * Turns string resources into plain alert dialogs that carry a title, a message and one OK button.
 * Every error helper resolves its two resource ids through the int overload, which feeds the
 * String overload, so all dialogs are built and shown the same way. The logout notice alone is a
 * toast instead. The generic connection, request and load errors share one title and differ only
 * in their message.
 */
package com.drarimex.onesource.android.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drarimex.onesource.android.R;

/**
 * The app's message and error dialogs (the confirm dialog is in util.DialogUtils).
 */
public final class DialogUtils {

    public static void showMessage(Context context, String title, String message) {
        // The OK button gets no listener, so tapping it only dismisses the dialog. show() is
        // called here, so callers get no dialog back to keep or dismiss themselves.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessage(Context context, int titleResId, int messageResId) {
        // Both ids are resolved with the given context before delegating, so the text follows that
        // context's locale and configuration.
        showMessage(context, context.getString(titleResId), context.getString(messageResId));
    }

    public static void showErrorDialog(Context context) {
        showMessage(context, R.string.dialog_error_title, R.string.dialog_error_message);
    }

    // no network: shown when the device is offline
    public static void showNetworkErrorDialog(Context context) {
        showMessage(context, R.string.dialog_network_error_title, R.string.dialog_network_error_message);
    }

    public static void showConnectionError(Context context) {
        showMessage(context, R.string.dialog_error_title, R.string.dialog_connection_error_message);
    }

    public static void showRequestError(Context context) {
        showMessage(context, R.string.dialog_error_title, R.string.dialog_request_error_message);
    }

    public static void showLoadErrorDialog(Context context) {
        showMessage(context, R.string.dialog_error_title, R.string.dialog_load_error_message);
    }

    // the caller leaves the screen right after, so the message is a toast
    public static void showLogoutMessage(Context context) {
        Toast.makeText(context, R.string.dialog_logout_message, Toast.LENGTH_LONG).show();
    }

    // 401
    public static void showNotAuthorizedDialog(Context context) {
        showMessage(context, R.string.dialog_not_authorized_title, R.string.dialog_not_authorized_message);
    }

    // 402
    public static void showTrialExpiredDialog(Context context) {
        showMessage(context, R.string.dialog_trial_expired_title, R.string.dialog_trial_expired_message);
    }

    // 403, and a stored session that is no longer valid
    public static void showAccountExpiredDialog(Context context) {
        showMessage(context, R.string.dialog_account_expired_title, R.string.dialog_account_expired_message);
    }
}
