/*
 * Receives the SharePoint configuration list and picks credentials for the download URL by
 * matching its host. Every path, whether a match, a mismatch, an empty or missing table, or a
 * request failure, ends in exactly one downloadDocument call.
 */
package com.drarimex.onesource.android.activity;

import android.net.Uri;

import com.drarimex.onesource.android.model.SPConfig;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the SharePoint configuration request; picks the credentials matching the download URL
 */
class SharePointConfigCallback implements Callback<SPConfigResponse> {
    final DownloadStartListener downloadListener;
    final String url;

    SharePointConfigCallback(DownloadStartListener downloadListener, String url) {
        this.downloadListener = downloadListener;
        this.url = url;
    }

    @Override
    public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
        List<SPConfig> sharePointUrls = null;

        // A missing body or empty table skips matching and ends in onFailure, which downloads with
        // no credentials.
        if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
            sharePointUrls = response.body().getTable();

            // PDFs under SharedFiles are fetched without credentials, even when the table has
            // entries.
            if (url.contains("SharedFiles") && url.endsWith(".pdf")) {
                downloadListener.downloadDocument(url, null, null);
                return;

            } else {
                for (SPConfig sharePointUrl : sharePointUrls) {
                    // The host is compared whole, ignoring case, with urlContains. For example,
                    // the host docs.example.com matches "DOCS.example.com" but not "example.com".
                    if (sharePointUrl.getUrlContains().equalsIgnoreCase(Uri.parse(url).getHost())) {
                        downloadListener.downloadDocument(url, sharePointUrl.getLogin(), sharePointUrl.getPassword());
                        return;
                    }
                }
            }
        }
        // Reached when nothing matched; it reuses the failure path so the document still opens
        // without credentials.
        onFailure(call, new Throwable());
    }

    @Override
    public void onFailure(Call<SPConfigResponse> call, Throwable t) {
        downloadListener.downloadDocument(url, null, null);
    }

}
