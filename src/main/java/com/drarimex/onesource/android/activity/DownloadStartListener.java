/*
 * Turns a web view download request into a document open. It first fetches the SharePoint
 * configuration asynchronously. SharePointConfigCallback then calls back into downloadDocument
 * with matching credentials, or with none.
 */
package com.drarimex.onesource.android.activity;

import android.content.Context;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.restclient.MainClient;

/**
 * Handles download requests from the web view: fetches the SharePoint configuration, then opens the document
 */
class DownloadStartListener implements DownloadListener {
    final Context context;
    final ComplementaryWebViewActivity activity;

    DownloadStartListener(ComplementaryWebViewActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only the URL is used; user agent, type and length are ignored.
        MainClient.getSharePointConfiguration().enqueue(new SharePointConfigCallback(this, url));
    }

    /**
     * User and password are null when no credentials matched or the lookup failed.
     */
    final void downloadDocument(final String url, final String user, final String password) {
        Toast.makeText(context, activity.getResources().getString(R.string.document_loading), Toast.LENGTH_SHORT).show();
        // Passes opening to UsageTracker with a new FileDownloader.
        UsageTracker.openFile(context, new FileDownloader(context), url, user, password);

    }
}
