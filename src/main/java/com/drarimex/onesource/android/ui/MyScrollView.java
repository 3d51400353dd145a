/*
 * Activity that fills two text views of a scrollable layout from the launching intent's extras.
 */
package com.drarimex.onesource.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.SessionExpiryActivity;

/**
 * Shows a FLASH notification: the "title" and "content" extras in a scrollable page.
 */
public class MyScrollView extends SessionExpiryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_scroll_view);

        // Both texts come from the same extras bundle. A missing key gives null, which a TextView
        // shows as empty text.
        Bundle bundle = getIntent().getExtras();
        ((TextView) findViewById(R.id.my_scroll_view_title)).setText(bundle.getString("title"));
        ((TextView) findViewById(R.id.my_scroll_view_content)).setText(bundle.getString("content"));
    }
}
