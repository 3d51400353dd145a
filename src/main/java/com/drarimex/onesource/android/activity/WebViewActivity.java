package com.drarimex.onesource.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.support.UsageTracker;

/**
 * Shows the page of the "link" extra (or the HTML of the "content" extra) in its own screen, titled with the "title"
 * extra, with a back button when "backButton" is set. With "isSSO" it runs the single-sign-on page and finishes with
 * result 1 and the signed-in account that ConnectActivity reads.
 */

public class WebViewActivity extends SessionExpiryActivity {

    /**
     * Set from the extras. PageWebViewClient consults it on every navigation.
     */
    private boolean isSSO;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // The extras are read without a null check, so callers always pass at least "title".
        Bundle bundle = getIntent().getExtras();
        String link = bundle.getString("link");
        String content = bundle.getString("content");
        String title = bundle.getString("title");
        String sectionName = bundle.getString("sectionName");
        isSSO = bundle.getBoolean("isSSO", false);

        setTitle(title);
        if (getSupportActionBar() != null) {
            // Defaults to false: there is no Up arrow unless the caller asks for one.
            getSupportActionBar().setDisplayHomeAsUpEnabled(bundle.getBoolean("backButton", false));
        }
        // Usage is recorded only when the caller names a section.
        if (sectionName != null) {
            UsageTracker.trackUsage(sectionName, title);
        }

        WebView webView = findViewById(R.id.webView1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());

        // "link" wins over "content". With neither, the view stays blank.
        if (link != null) {
            webView.loadUrl(link);
        } else if (content != null) {
            // With a null base URL, relative references in the HTML resolve against no site.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void clearCookies() {
        // This removes the cookies of every site in this app's WebViews. flush writes the removal
        // to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Another company was chosen: the web sessions of the previous one must not be reused.
     */
    public static void onCompanySelected() {
        clearCookies();
    }

    /**
     * Ends the SSO flow when the given address carries the signed-in account.
     *
     * @return true when the activity finished with the account
     */
    private boolean finishSso(Uri uri) {
        // The portal ends SAML by redirecting to its localCallBackUrl with the account in the query: email, hash1, hash2 (or email, token, url).
        String email = uri.getQueryParameter("email");
        String hash1 = uri.getQueryParameter("hash1");
        String hash2 = uri.getQueryParameter("hash2");
        String token = uri.getQueryParameter("token");
        String url = uri.getQueryParameter("url");

        // Needs email plus a complete pair: hash1 and hash2, or token and url. Example: email and
        // hash1 only gives false, and the page loads normally.
        if (email == null || (hash1 == null || hash2 == null) && (token == null || url == null)) {
            return false;
        }

        Intent data = new Intent();
        data.putExtra("email", email);
        // When both pairs are present, the hash pair is sent and token and url are dropped.
        if (hash1 != null && hash2 != null) {
            data.putExtra("hash1", hash1);
            data.putExtra("hash2", hash2);
        } else {
            data.putExtra("token", token);
            data.putExtra("url", url);
        }
        setResult(1, data);
        finish();
        return true;
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Outside SSO this always returns false, letting the WebView load the address itself.
            // In SSO, a matching callback is swallowed and the activity finishes.
            return isSSO && finishSso(request.getUrl());
        }
    }

}
