/*
 * Adapter for a row of service families, each bound to a title, an icon glyph and a background
 * that marks the selected one. The colours stay 0 until setColors is called. The selected position
 * starts at 0, so the first family is highlighted until another is chosen. Changing the selection
 * notifies observers, so every row is bound again with the right background.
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
import com.drarimex.onesource.android.model.ServiceCategory;

import java.util.ArrayList;

/**
 * Service families of the service catalog (icon and title) in a HorizontialListView;
 * the selected family has the selected background.
 */
public class CategoryAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<ServiceCategory> categories;
	private int normalColor;
	private int selectedColor;
	private int textColor;
	private int selectedPosition;

	public CategoryAdapter(Activity activity) {
		this.activity = activity;
		categories = new ArrayList<ServiceCategory>();
	}

	public ServiceCategory getCategory(int i) {
		return categories.get(i);
	}

	public void addCategories(ArrayList<ServiceCategory> categories) {
		this.categories.addAll(categories);
	}

	public void clear() {
		categories.clear();
	}

	public void setColors(int normalColor, int selectedColor, int textColor) {
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
		this.textColor = textColor;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Notifying observers makes the list rebind. In HorizontialListView this recreates every
		// child on the next layout.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int i) {
		return categories.get(i);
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
		ServiceCategory category = categories.get(i);

		// Rows can be reused, so the background is set on every bind, in both the selected and the
		// normal case.
		convertView.setBackgroundColor(i == selectedPosition ? selectedColor : normalColor);
		titleView.setTextColor(textColor);
		iconView.setTextColor(textColor);
		titleView.setText(category.getTitle());

		String icon = category.getIcon();
		if (icon != null) {
			iconView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf"));
			// Same name mapping as the carousel items: hyphens become underscores, and an unknown
			// name (id 0) sets no icon text.
			int id = activity.getResources().getIdentifier(icon.replaceAll("-", "_"), "string", activity.getPackageName());
			if (id != 0) {
				iconView.setText(activity.getString(id));
			}
		}
		return convertView;
	}
}
