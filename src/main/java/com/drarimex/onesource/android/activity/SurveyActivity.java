/*
 * Opens a survey in a WebView by first sending it to the company's tokenAuth.aspx with the user's
 * token, passing the survey address as the URL-encoded url parameter.
 */
package com.drarimex.onesource.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the survey of the "SURVEY_ID" extra on the user's company instance, signed in with the user's token
 * (through tokenAuth.aspx, as WebViewFragment opens feed pages).
 */

public class SurveyActivity extends SessionExpiryActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        setTitle(getResources().getString(R.string.survey_title));

        WebView webView = findViewById(R.id.webView1);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the sign-in redirects inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());

        final String surveyUrl = User.getInstance().getCompany() + "/SurveyPage.aspx?id=" + getIntent().getStringExtra("SURVEY_ID");
        try {
            // Encoding keeps the survey's own query separate from the outer one; for example
            // ".../SurveyPage.aspx?id=7" is sent as "...%2FSurveyPage.aspx%3Fid%3D7". UTF-8 is a
            // charset every Java platform supports, so the catch below is not expected to run; if
            // it did, nothing would load.
            String authUrl = User.getInstance().getCompany() + "/tokenAuth.aspx?token=" + User.getInstance().getToken() + "&url=" + URLEncoder.encode(surveyUrl, "UTF-8");
            webView.loadUrl(authUrl);
        } catch (UnsupportedEncodingException e) {/* STAY SILENT */}
    }

}
