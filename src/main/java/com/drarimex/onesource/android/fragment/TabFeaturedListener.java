/*
 * Wraps the TabFeaturedFragment passed to its constructor as a UsageTracker.OpenFileListener, so
 * the fragment can be registered with the tracker through this object.
 */
package com.drarimex.onesource.android.fragment;

import com.drarimex.onesource.android.support.UsageTracker;

public final class TabFeaturedListener implements UsageTracker.OpenFileListener {

    private final TabFeaturedFragment tabFragment;

    public TabFeaturedListener(TabFeaturedFragment tabFragment) {
        this.tabFragment = tabFragment;
    }
}
