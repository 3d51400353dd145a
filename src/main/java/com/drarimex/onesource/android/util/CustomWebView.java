/*
 * A WebView whose single-argument loadUrl only loads the address when FileHelper.isOnline reports
 * a connection; otherwise it shows the offline dialog and loads about:blank, which blanks the page
 * that was showing.
 */
package com.drarimex.onesource.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.drarimex.onesource.android.support.FileHelper;

public class CustomWebView extends WebView {
    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void loadUrl(String url) {
        // Only this overload is replaced; other load methods such as loadUrl with headers go
        // straight to WebView.
        if (FileHelper.isOnline(getContext()))
            super.loadUrl(url);
        else {
            FileHelper.showOfflineDialog(getContext());
            super.loadUrl("about:blank");
        }
    }
}
