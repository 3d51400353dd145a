/*
 * Adapter over a growing list of carousel items. Each item is bound into a row with its name and
 * an icon glyph. getView reuses a passed-in row when it has one and otherwise inflates a fresh
 * one.
 */
package com.drarimex.onesource.android.ui.carousel;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.Carousel;

import java.util.ArrayList;

/**
 * Items of a carousel page (icon and name), shown in a HorizontialListView.
 */
public class CarouselAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<Carousel> items;

	public CarouselAdapter(Activity activity) {
		this.activity = activity;
		items = new ArrayList<Carousel>();
	}

	public Carousel getCarousel(int i) {
		return items.get(i);
	}

	/**
	 * Appends after any existing items and does not notify observers.
	 */
	public void addItems(ArrayList<Carousel> carousels) {
		items.addAll(carousels);
	}

	public void clearItems() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_service_pager, viewGroup, false);
		}
		TextView iconView = convertView.findViewById(R.id.service_carousel_icon);
		TextView titleView = convertView.findViewById(R.id.service_carousel_title);
		Carousel carousel = items.get(i);
		titleView.setText(carousel.getItemName());

		String icon = carousel.getFontAwesomeIcon();
		if (icon != null) {
			iconView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf"));
			// The icon name becomes a string resource name by swapping hyphens for underscores, so
			// "fa-home" looks up "fa_home". getIdentifier returns 0 when no such resource exists,
			// and then no icon text is set.
			int id = activity.getResources().getIdentifier(icon.replaceAll("-", "_"), "string", activity.getPackageName());
			if (id != 0) {
				iconView.setText(activity.getString(id));
			}
		}
		return convertView;
	}
}
