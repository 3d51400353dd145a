package com.drarimex.onesource.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.HttpResponseCache;

import com.drarimex.onesource.android.support.FileHelper;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public final class FileUtil {

    /**
     * Opens the file at the URL in an app for its type, in the browser when no app takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type picks the viewer app. The browser fallback sends only the URL.
        intent.setDataAndType(Uri.parse(url), FileHelper.getMimeType(url));
        // This flag is required because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openInBrowser(context, url);
        }
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Installs the HTTP cache for the files the app fetches.
     */
    public static void initCache(Context context) {
        // Installs only once per process; later calls do nothing.
        if (HttpResponseCache.getInstalled() == null) {
            try {
                // The limit is 10 * 1024 * 1024 = 10 MiB, kept in an "http" folder under the app
                // cache. If install fails, the error is only logged and the app runs without the
                // cache.
                HttpResponseCache.install(new File(context.getCacheDir(), "http"), 10 * 1024 * 1024);
            } catch (IOException e) {
                Timber.d(e.getMessage());
            }
        }
    }
}
