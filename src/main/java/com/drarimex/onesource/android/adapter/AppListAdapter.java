/*
 * Adapts a list of App objects to rows built from the documents row layout, showing each app's
 * title. Rows are recycled through a ViewHolder stored as the view's tag, so getView resets every
 * field it uses on each bind.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.App;

import java.util.ArrayList;

public class AppListAdapter extends ArrayAdapter<App> {
    private final ArrayList<App> apps;
    /**
     * Static, so it is shared by all instances; each constructor call replaces it with an inflater
     * from the newest context.
     */
    private static LayoutInflater inflater = null;

    public AppListAdapter(Context context, int textViewResourceId, ArrayList<App> objects) {
        super(context, textViewResourceId, objects);
        this.apps = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final App rowItem = apps.get(position);
        final ViewHolder holder;
        final Typeface iconFont;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row_docs, parent, false);
            holder.section = convertView.findViewById(R.id.list_section);
            holder.icon = convertView.findViewById((R.id.list_row_icon));
            holder.title = convertView.findViewById(R.id.featured_link_title);
            holder.holder = convertView.findViewById(R.id.list_row_holder);
            convertView.setTag(holder);
        } else {
            // Get holder for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon view uses the icon font asset, so its text is drawn as glyphs. setTextSize(30)
        // is in scaled pixels.
        iconFont = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
        holder.icon.setTypeface(iconFont);
        holder.icon.setTextSize(30);

        holder.title.setText(rowItem.getTitle());
        // The layout also serves section rows, so the background and the section header are reset
        // for every row, including recycled ones.
        holder.holder.setBackgroundColor(Color.TRANSPARENT);
        holder.section.setVisibility(View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        TextView section;
        TextView icon;
        TextView title;
        View holder;
    }
}
