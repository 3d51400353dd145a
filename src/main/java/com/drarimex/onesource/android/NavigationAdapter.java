/*
 * Array adapter for the navigation drawer rows, backed by the same list object the fragment fills.
 * Each row shows either a Font Awesome glyph with a title, or only a divider when the item name
 * equals SEPARATOR, ignoring case. The row at selectedPosition gets the highlight color and every
 * other row gets gray; the fragment sets the position and then calls notifyDataSetChanged. Row
 * views are recycled through a ViewHolder kept in the view tag.
 */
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

    /**
     * Static and shared, so each new adapter replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;
    /**
     * Defaults to 0, so the first row is highlighted until a position is set.
     */
    private int selectedPosition;

    /**
     * The same list passed to super, so in-place changes made by the fragment appear after
     * notifyDataSetChanged.
     */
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
        // A null list yields no rows.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        NavigationItem currentItem = items.get(position);

        // Inflates only when there is no recycled view; the holder stored as the tag spares later
        // binds the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_drawer_row_item,
                    parent, false);

            holder.iconView = convertView.findViewById(R.id.featured_link_icon);
            holder.titleView = convertView.findViewById(R.id.featured_link_title);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.iconContainer = convertView.findViewById(R.id.fl_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set all four visibilities, because a recycled view may last have shown the
        // other kind of row.
        if (currentItem.getName().compareToIgnoreCase("SEPARATOR") == 0) {
            holder.iconView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.iconContainer.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);
            holder.iconContainer.setVisibility(View.VISIBLE);
        }

        holder.titleView.setText(currentItem.getName());

        String iconStr = currentItem.getIcon();
        if (iconStr != null) {
            // The font is loaded from assets on every bind of an item with an icon.
            Typeface fontAwesomeFont = Typeface.createFromAsset(
                    getContext().getAssets(), "fontawesome-webfont.ttf");
            holder.iconView.setTypeface(fontAwesomeFont);
            holder.iconView.setTextSize(20f);
            // Resource names cannot hold hyphens, so an icon such as fa-globe is looked up as the
            // string fa_globe.
            String key = iconStr.replaceAll("\\-", "_");

            int resId = getContext().getResources().getIdentifier(key,
                    "string", getContext().getPackageName());

            // getIdentifier returns 0 when no such string exists, and the globe glyph is used
            // instead.
            if (resId != 0) {
                holder.iconView.setText(getContext().getResources().getString(resId));
            } else {
                holder.iconView.setText(getContext().getResources().getString(
                        R.string.fa_globe));
            }
        } else {
            // Clears any glyph left over from the item this recycled view showed before.
            holder.iconView.setText("");
        }

        int color = 0;
        // The selected color is applied to both the title and the glyph.
        if (position == selectedPosition) {
            color = ResourcesCompat.getColor(getContext().getResources(), R.color.atos_home_blue, null);
        } else {
            color = ResourcesCompat.getColor(getContext().getResources(), R.color.menuGray, null);
        }
        holder.titleView.setTextColor(color);
        holder.iconView.setTextColor(color);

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
