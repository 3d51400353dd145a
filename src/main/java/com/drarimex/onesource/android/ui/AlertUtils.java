/*
 * Forwards an alert's title and message, with the given context, to DialogUtils.showMessage.
 */
package com.drarimex.onesource.android.ui;

import android.content.Context;

public final class AlertUtils {

    public static void showAlert(Context context, String title, String message) {
        DialogUtils.showMessage(context, title, message);
    }
}
