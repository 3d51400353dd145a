/*
 * Holds the Context given to its constructor and is declared as a UsageTracker.OpenFileListener.
 */
package com.drarimex.onesource.android.activity;

import android.content.Context;

import com.drarimex.onesource.android.support.UsageTracker;

public final class FileDownloader implements UsageTracker.OpenFileListener {
    private final Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }
}
