/*
 * Turns a list of home feed items into pager pages. addFeeds or addFeed builds one
 * WelcomeCarouselFragment per feed, packs the feed's fields into its arguments and stores it in
 * fragments, which getItem and getCount then read by position. Pages stay in the order they were
 * added, and clear drops them all.
 */
package com.drarimex.onesource.android.ui.carousel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.drarimex.onesource.android.model.HomeFeed;

import java.util.ArrayList;
import java.util.List;

public class HomeFeedPagerAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;

	public HomeFeedPagerAdapter(FragmentManager fm) {
		// Only the page on screen is resumed; pages off screen stop at the started state.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		initFragments();
	}

	private void initFragments() {
		fragments = new ArrayList<>();
	}

	public void addFeeds(ArrayList<HomeFeed> homeFeeds) {
		for(HomeFeed feed : homeFeeds) {
			addFeed(feed);
		}
	}

	public void addFeed(HomeFeed feed) {
		Fragment fragment = WelcomeCarouselFragment.newInstance();
		Bundle bundle = new Bundle();
		// These keys must match exactly the ones read in WelcomeCarouselFragment.onCreate,
		// including the capital in ButtonBarTitle.
		bundle.putLong("id", feed.getId());
		bundle.putString("title", feed.getTitle());
		bundle.putString("line1", feed.getLine1());
		bundle.putString("line2", feed.getLine2());
		bundle.putString("content", feed.getContent());
		bundle.putString("mobileBg", feed.getMobileImgUrl());
		bundle.putString("tabletteBg", feed.getTabletteImgUrl());
		bundle.putString("fontColor", feed.getFontColor());
		bundle.putString("fontColorDesktop", feed.getFontColorDesktop());
		bundle.putString("fileUrl", feed.getFileUrl());
		bundle.putString("ButtonBarTitle", feed.getButtonBarTitle());
		fragment.setArguments(bundle);
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public void clear() {
		fragments.clear();
	}
}
