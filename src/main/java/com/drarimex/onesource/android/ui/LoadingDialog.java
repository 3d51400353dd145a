package com.drarimex.onesource.android.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.drarimex.onesource.android.R;

/**
 * Modal progress dialog shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.dialog_loading));
        // Back and outside taps do not close it; the caller must dismiss it.
        setCancelable(false);
    }
}
