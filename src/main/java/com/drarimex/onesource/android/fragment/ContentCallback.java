/*
 * Handles the reply to one service's content request: the first row's HTML is kept on the fragment
 * and shown in its WebView, while an empty or failed reply dismisses the progress dialog and may
 * empty the service carousel.
 */
package com.drarimex.onesource.android.fragment;

import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.restclient.responses.ContentResponse;
import com.drarimex.onesource.android.ui.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ContentCallback implements Callback<ContentResponse> {
    /**
     * Reads and writes the fragment's package-private fields directly, so they must be set up in
     * its onCreateView before a request is sent.
     */
    final ServiceCatalogFragment fragment;

    ContentCallback(ServiceCatalogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<ContentResponse> call, Response<ContentResponse> response) {
        // An empty body, a null table and zero rows all go to onFailure, so the progress dialog is
        // dismissed on every path.
        if (response.body() != null && response.body().getTable() != null &&
                response.body().getTable().size() > 0)  {
            fragment.content = response.body().getTable().get(0).getContent();
            fragment.webView.loadDataWithBaseURL(null, fragment.content, "text/html", "UTF-8", null);
            fragment.progressDialog.dismiss();
        }
        else {
            onFailure(call, new Throwable("Empty table"));
        }
    }

    @Override
    public void onFailure(Call<ContentResponse> call, Throwable t) {
        fragment.progressDialog.dismiss();
        // The error is shown and the carousel cleared only when checkConnection returns true.
        if (FileHelper.checkConnection(fragment.context)) {
            DialogUtils.showConnectionError(fragment.context);
            fragment.serviceCarousel.clear();
            fragment.serviceCarousel.notifyDataSetChanged();
        }
    }
}
