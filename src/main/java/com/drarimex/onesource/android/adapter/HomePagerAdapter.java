/*
 * Supplies the two home pages to a ViewPager: featured links at position 0 and the RSS news feed
 * at position 1, with matching tab titles. getCount fixes the page count at 2, so the default
 * branches are reached only for out-of-range positions.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.fragment.FeaturedLinksFragment;
import com.drarimex.onesource.android.fragment.RssFeedFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {
    private final Context context;

    public HomePagerAdapter(final Context context, final FragmentManager fm) {
        // With this behaviour only the page on screen moves to the resumed state, while off-screen
        // pages stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0:
                return this.context.getString(R.string.title_menu);
            case 1:
                return this.context.getString(R.string.title_newsfeed);
            default:
                return null;
        }
    }

    @Override
    public Fragment getItem(final int i) {
        switch (i) {
            case 0:
                // A new fragment is built on each call. FragmentPagerAdapter calls getItem only
                // when it holds no fragment for that position.
                return FeaturedLinksFragment.newInstance();
            case 1:
                return RssFeedFragment.newInstance();
            default:
                return FeaturedLinksFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
