/*
 * Shows news items as rows mixed with section headers in the newsfeed row layout. An ordinary row
 * gets a short month-and-day label parsed from the item's timestamp, a URL-decoded title, and an
 * icon-font glyph looked up from the item's icon name, falling back to a globe. setSectionState
 * switches a recycled row between header form and item form, setting the visibility of every view,
 * including the date, so rows of both kinds can share views.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsFeedAdapter extends ArrayAdapter<SmallNews> {
    private final ArrayList<SmallNews> items;
    /**
     * Static and shared across all instances; each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    public NewsFeedAdapter(Context context, int textViewResourceId, ArrayList<SmallNews> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Header form hides the icon, title, arrow and date and tints the holder with menu_selected.
     * Item form brings them back on a transparent background.
     */
    public void setSectionState(boolean state, ViewHolder holder, String sectionName) {
        if(state){
            holder.section.setText(sectionName);
            holder.section.setVisibility(View.VISIBLE);
            holder.holder.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.menu_selected, null));
            holder.icon.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
        }else{
            holder.holder.setBackgroundColor(Color.TRANSPARENT);
            holder.section.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SmallNews rowItem = items.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row_newsfeed_link, parent, false);
            holder.icon = convertView.findViewById((R.id.list_row_icon));
            holder.title = convertView.findViewById(R.id.featured_link_title);
            holder.date = convertView.findViewById((R.id.list_row_date));
            holder.section = convertView.findViewById(R.id.list_section);
            holder.arrow = convertView.findViewById(R.id.list_row_arrow);
            holder.holder = convertView.findViewById(R.id.list_row_holder);
            convertView.setTag(holder);
        } else {
            // Get holder for reuse
            holder = (ViewHolder) convertView.getTag();
        }


        if(rowItem.isSection()){
         // Section rows show only their title in the header view; the date and icon code below is
         // skipped.
         setSectionState(true,holder,rowItem.getTitle());
        }else{
            setSectionState(false,holder,null);
            String sDate = rowItem.getDate();
            String sMonth = null;
            String sDay = null;
            // Timestamps must match "yyyy-MM-dd HH:mm:ss". Locale.US keeps parsing independent of
            // the device language, while the month name written below comes from android
            // DateFormat in the device locale.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date;
            String newDate;
            try {
                date = input.parse(sDate);
                sMonth = (String) DateFormat.format("MMM", date);
                sDay = (String) DateFormat.format("dd", date);
            } catch (ParseException e) {
                // unparsable date: month and day stay null, and no date is shown
            }

            // The label is the month abbreviation, then the two-digit day, then ":". If parsing
            // failed, both parts are null and string concatenation yields the text "nullnull:", so
            // the visibility below depends on sMonth rather than on the text.
            sDate = sMonth + sDay + ":";
            // Only the first character is upper-cased and the rest lower-cased, so a month
            // abbreviation in any case comes out capitalised. sDate always contains at least ":",
            // so substring(0, 1) cannot fail.
            newDate = sDate.substring(0, 1).toUpperCase() + sDate.substring(1).toLowerCase();

            holder.date.setVisibility(sMonth == null ? View.GONE : View.VISIBLE);
            holder.date.setText(newDate);

            // Titles pass through StringUtils.urlDecode before display.
            holder.title.setText(StringUtils.urlDecode(rowItem.getTitle()));
            String icon = rowItem.getIcon();

            // When the item has no icon name, the icon view is left as it was from its previous
            // bind.
            if (icon != null) {
                final Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
                holder.icon.setTypeface(iconFont);
                holder.icon.setTextSize(30);
                holder.icon.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.atos_home_blue, null));

                // Hyphens become underscores to form a resource name, for example "fa-rss" becomes
                // "fa_rss". An unknown name gives resID 0 and falls back to the globe glyph.
                String iconName = icon.replaceAll("-", "_");
                int resID = getContext().getResources().getIdentifier(iconName, "string", getContext()  .getPackageName());

                if (resID != 0) {
                    holder.icon.setText(getContext().getResources().getString(resID));
                } else {
                    holder.icon.setText(getContext().getResources().getString(R.string.fa_globe));
                }
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView icon;
        TextView title;
        TextView date;
        TextView section;
        ImageView arrow;
        View holder;
    }
}
