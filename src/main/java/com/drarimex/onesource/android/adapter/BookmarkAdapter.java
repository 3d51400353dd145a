/*
 * Shows bookmarks of mixed kinds in the contact row layout. Bookmarks whose category is "Contact"
 * show the contact's photo, and all others show a category icon glyph with a category label.
 * getView picks the branch from the category string and, because views are recycled, sets the
 * visibility of both the image and the icon view in each branch. Contact bookmarks carry a Contact
 * as their object. Photo paths that are not absolute are resolved against the user's company value
 * and then loaded through the shared ImageLoader.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.model.Contact;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> {
    private final ArrayList<Bookmark> bookmarks;
    /**
     * Static and shared across all instances; each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    public BookmarkAdapter(Context context, int textViewResourceId, ArrayList<Bookmark> objects) {
        super(context, textViewResourceId, objects);
        this.bookmarks = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bookmarks != null ? bookmarks.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bookmark rowItem = bookmarks.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row_contact, parent, false);
            holder.image = convertView.findViewById((R.id.contact_img));
            holder.icon = convertView.findViewById((R.id.contact_icon));
            // The visibility chosen here only covers the first bind of a newly inflated view; the
            // branches below set it again on every bind.
            if (rowItem.getCategory().contentEquals("Contact")) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.GONE);
            }
            holder.fullName = convertView.findViewById(R.id.list_row_fullname);
            holder.bu = convertView.findViewById(R.id.list_row_bu);
            convertView.setTag(holder);
        } else {
            // Get holder for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        String category;
        final Resources res = getContext().getResources();

        holder.fullName.setText(rowItem.getTitle());
        category = rowItem.getCategory();

        // contentEquals compares exact characters, so a category with different casing falls into
        // the icon branch.
        if (category.contentEquals("Contact")){
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // Clearing the drawable stops a recycled row from showing the previous contact's photo
            // while the new one loads. When the URL is null nothing is loaded and the photo stays
            // blank.
            holder.image.setImageDrawable(null);
            holder.bu.setText("");
            // The cast requires that Contact-category bookmarks store a Contact object; any other
            // type throws ClassCastException here.
            final Contact contact = (Contact) rowItem.getObj();
            final String imgUrl = contact.getImgUrl();
            if (imgUrl != null) {
                final ImageLoader imageLoader = ImageLoader.getInstance();
                // The ImageLoader singleton must be configured before displayImage, so it is
                // initialised lazily on first use.
                if (!imageLoader.isInited()) {
                    AppUtils.initImageLoader(getContext());
                }
                //Starts with http check
                if (!imgUrl.startsWith("http")) {
                    // Paths not starting with "http" are treated as relative and prefixed with the
                    // user's company string. For example, "/img/a.png" becomes the company value
                    // followed by "/img/a.png".
                    imageLoader.displayImage(User.getInstance().getCompany()+imgUrl, holder.image);
                } else {
                    imageLoader.displayImage(imgUrl, holder.image);
                }
            }
        } else {
            String iconDisplay;
            holder.image.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            final Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
            holder.icon.setTypeface(iconFont);
            holder.icon.setTextSize(30);
            holder.icon.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.atos_bookmarks_purple, null));

            // Maps the category to a glyph and a label. "Reports" and "Documents" share the folder
            // glyph and the documents title, and any unlisted category gets the globe glyph with
            // the global label.
            switch (category) {
                case "Contact":
                    iconDisplay = res.getString(R.string.fa_user);
                    holder.bu.setText(getContext().getResources().getString(R.string.title_contacts));
                    break;
                case "Apps":
                    iconDisplay = res.getString(R.string.fa_briefcase);
                    holder.bu.setText(getContext().getResources().getString(R.string.title_apps));
                    break;
                case "Reports":
                case "Documents":
                    iconDisplay = res.getString(R.string.fa_folder_open);
                    holder.bu.setText(getContext().getResources().getString(R.string.title_documents));
                    break;
                case "News Feed":
                    iconDisplay = res.getString(R.string.fa_rss);
                    holder.bu.setText(R.string.news);
                    break;
                default:
                    iconDisplay = res.getString(R.string.fa_globe);
                    holder.bu.setText(R.string.global);
                    break;
            }
            // The glyph string is rendered by the icon font set above, in the bookmarks purple
            // colour.
            holder.icon.setText(iconDisplay);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView icon;
        TextView fullName;
        TextView bu;
    }
}
