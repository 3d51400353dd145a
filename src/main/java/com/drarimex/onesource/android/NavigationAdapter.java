package com.drarimex.onesource.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.model.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends ArrayAdapter<NavigationItem> {

    private static LayoutInflater inflater = null;
    private int selectedPosition;

    private final List<NavigationItem> items;

    public NavigationAdapter(Context context, int resource,
                             ArrayList<NavigationItem> items) {
        super(context, resource, items);
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view = null;

        NavigationItem currentItem = items.get(position);

        if (convertView == null) {
            view = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_drawer_row_item,
                    parent, false);

            view.iconView = (TextView) convertView.findViewById(R.id.featured_link_icon);
            view.titleView = (TextView) convertView.findViewById(R.id.featured_link_title);
            view.divider = (View) convertView.findViewById(R.id.divider);
            view.iconContainer = (FrameLayout)convertView.findViewById(R.id.fl_icon);

            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        if (currentItem.getName().compareToIgnoreCase("SEPARATOR") == 0) {
            view.iconView.setVisibility(View.GONE);
            view.titleView.setVisibility(View.GONE);
            view.divider.setVisibility(View.VISIBLE);
            view.iconContainer.setVisibility(View.GONE);
        } else {
            view.iconView.setVisibility(View.VISIBLE);
            view.titleView.setVisibility(View.VISIBLE);
            view.divider.setVisibility(View.GONE);
            view.iconContainer.setVisibility(View.VISIBLE);
        }

        view.titleView.setText(currentItem.getName());

        String iconStr = currentItem.getIcon();
        if (iconStr != null) {
            Typeface fontAwesomeFont = Typeface.createFromAsset(
                    getContext().getAssets(), "fontawesome-webfont.ttf");
            view.iconView.setTypeface(fontAwesomeFont);
            view.iconView.setTextSize(20f);
            String key = iconStr.replaceAll("\\-", "_");

            int resId = getContext().getResources().getIdentifier(key,
                    "string", getContext().getPackageName());

            if (resId != 0) {
                view.iconView.setText(getContext().getResources().getString(resId));
            } else {
                view.iconView.setText(getContext().getResources().getString(
                        R.string.fa_globe));
            }
        } else {
            view.iconView.setText("");
        }

        int color = 0;
        if (position == selectedPosition) {
            color = ResourcesCompat.getColor(getContext().getResources(), R.color.atos_home_blue, null);
        } else {
            color = ResourcesCompat.getColor(getContext().getResources(), R.color.menuGray, null);
        }
        view.titleView.setTextColor(color);
        view.iconView.setTextColor(color);

        return convertView;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView iconView;
        View divider;
        FrameLayout iconContainer;
    }

    public void setListener(NavigationListener listener) {
    }
}
