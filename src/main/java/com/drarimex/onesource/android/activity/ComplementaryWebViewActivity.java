/*
 * Opens the address from the "link" extra in a web view with JavaScript and DOM storage enabled.
 * Links tapped in the page load in the same view only when a connection check passes. The title
 * shows load progress until the page finishes. File downloads started by the page are passed to a
 * DownloadStartListener bound to this activity.
 */
package com.drarimex.onesource.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.support.FileHelper;

/**
 * Shows the page passed in the "link" extra in a web view and hands downloads to {@link DownloadStartListener}.
 */

public class ComplementaryWebViewActivity extends SessionExpiryActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_web_view);

        final WebView myWebView = findViewById(R.id.webView1);

        Bundle bundle = getIntent().getExtras();
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new LinkWebViewClient());
        setTitle("Details");
        final ComplementaryWebViewActivity activity = this;
        // Title shows progress such as "Loading...42%" and returns to "Details" at 100.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle("Loading..." + progress + "%");
                if (progress == 100) {
                    activity.setTitle("Details");
                }
            }
        });

        myWebView.setDownloadListener(createDownloadListener());

        // The address comes only from the "link" extra of the starting intent.
        myWebView.loadUrl(bundle.getString("link"));

    }

    private DownloadListener createDownloadListener() {
        // The activity serves both as the listener's owner and as its context.
        return new DownloadStartListener(this, this);
    }

    private class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true either way stops the web view's own navigation. Without a connection
            // the tap does nothing.
            if (FileHelper.checkConnection(getApplicationContext()))
                view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Resets the title in case the last progress update was below 100.
            setTitle("Details");
        }
    }

}
