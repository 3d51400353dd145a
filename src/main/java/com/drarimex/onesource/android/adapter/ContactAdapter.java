/*
 * Binds Contact objects to the contact row layout, showing the name, the category and either a
 * photo loaded by URL or a text fallback built from the contact's name. Each bind first resets the
 * image and icon views, so recycled rows start clean before the URL decides which one stays shown.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.Contact;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter<Contact> {
    /**
     * Static and shared across all instances; each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;
    private final ArrayList<Contact> contacts;

    public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> objects) {
        super(context, textViewResourceId, objects);
        this.contacts = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact rowItem = contacts.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row_contact, parent, false);
            holder.image = convertView.findViewById((R.id.contact_img));
            holder.icon = convertView.findViewById((R.id.contact_icon));
            holder.fullName = convertView.findViewById(R.id.list_row_fullname);
            holder.category = convertView.findViewById(R.id.list_row_bu);
            convertView.setTag(holder);
        } else {
            // Get holder for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        final String imgUrl = rowItem.getImgUrl();
        // Both views are emptied and made visible first. When imgUrl is null, neither branch below
        // runs, so the row keeps an empty image and empty icon text.
        holder.image.setImageDrawable(null);
        holder.image.setVisibility(View.VISIBLE);
        holder.icon.setText("");
        holder.icon.setVisibility(View.VISIBLE);
        if (imgUrl != null) {
            final ImageLoader imageLoader = ImageLoader.getInstance();

            if (!imageLoader.isInited()) {
                // The ImageLoader singleton must be configured before any displayImage call.
                AppUtils.initImageLoader(getContext());
            }

            //Starts with http check
            if (!imgUrl.startsWith("http")) {
                // For a URL without "http", no image is loaded: the photo view is hidden and the
                // icon view shows the full name with its words capitalised by StringUtils.
                holder.image.setVisibility(View.GONE);
                holder.icon.setText(StringUtils.capitalizeWords(rowItem.getFullName()));
            } else {
                // Absolute URLs hide the text fallback and load the photo into the image view.
                holder.icon.setVisibility(View.GONE);
                imageLoader.displayImage(imgUrl, holder.image);
            }
        }

        holder.fullName.setText(rowItem.getFullName());
        holder.category.setText(rowItem.getCategory());

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView icon;
        TextView fullName;
        TextView category;
    }
}
