package com.drarimex.onesource.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.fragment.TabFeaturedFragment;

/**
 * Featured-links browser: hosts {@link TabFeaturedFragment} with the intent's extras as its arguments, under an action
 * bar whose custom view holds the title the fragment writes. The fragment finishes it with result 1 and the extras
 * title, link and pos when a link has to open in MainActivity.
 */

public class TabFeaturedActivity extends SessionExpiryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_featured);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden and the custom view shown. The fragment writes its title
        // into that view.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_tab_featured);

        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment with its arguments, and a new one would replace it and lose its state.
        if (savedInstanceState == null) {
            TabFeaturedFragment fragment = TabFeaturedFragment.newInstance();
            // The fragment reads the extras this activity was started with (title, link, pos and
            // the rest) as its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so the fragment gets the "backPressed" broadcast too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the fragment blanks its page on this broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("backPressed"));
        super.onBackPressed();
    }

}
