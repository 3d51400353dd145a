/*
 * RecyclerView adapter for featured links. Each item shows a title and an icon that is either an
 * icon-font glyph looked up by name or, for two exact titles, a logo drawable. Clicks go to the
 * OnLinkClickListener given at construction, which FeaturedLinkHolder.bind wires up on every bind
 * with the item and its position.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.FeaturedLink;
import com.drarimex.onesource.android.util.AppUtils;

import java.util.ArrayList;

public class FeaturedLinkAdapter extends RecyclerView.Adapter<FeaturedLinkAdapter.FeaturedLinkHolder> {
    private final ArrayList<FeaturedLink> links;
    private final Context context;
    private final OnLinkClickListener listener;

    public FeaturedLinkAdapter(Context context, ArrayList<FeaturedLink> links, OnLinkClickListener listener) {
        this.context = context;
        this.links = links;
        this.listener = listener;
    }

    @Override
    public FeaturedLinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_featured_link, parent, false);
        return new FeaturedLinkHolder(view);
    }

    @Override
    public void onBindViewHolder(FeaturedLinkHolder holder, int position) {
        final FeaturedLink link = links.get(position);
        holder.title.setText(link.getTitle());
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        holder.icon.setTypeface(iconFont);
        holder.icon.setTextSize(32);
        // A colour is applied only when the link supplies one, parsed by AppUtils.parseColor;
        // getColor_iconMobile must not return null here.
        if(!link.getColor_iconMobile().isEmpty()){
            holder.icon.setTextColor(AppUtils.parseColor(link.getColor_iconMobile()));
        }

        // Icon names in the data use hyphens, which resource names cannot contain. For example,
        // "fa-globe" becomes "fa_globe" and is looked up as a string resource holding the glyph.
        String iconName = link.getIcon().replaceAll("-", "_");
        // The text, start drawable and padding are cleared before an icon is chosen, so a recycled
        // holder does not keep the previous item's logo or glyph.
        holder.icon.setText("");
        holder.icon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        holder.icon.setPadding(0, 0, 0, 0);

        // Hardcode ASAP Logo
        if(link.getTitle().equals("Solution Automation Pricing Tool")){
            // These two titles are matched exactly and get a logo drawable on the start side, with
            // 15 px of start padding, instead of a glyph.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.logo_asap_color_icon);
            holder.icon.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            holder.icon.setPadding(15, 0, 0, 0);
        }else if(link.getTitle().equals("Solution Automation Pricing Tool QA Environment")){
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.logo_asap_color_qa_environment);
            holder.icon.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            holder.icon.setPadding(15, 0, 0, 0);
        }else{
            // getIdentifier returns 0 for an unknown name, in which case the icon stays blank from
            // the reset above.
            int resID = context.getResources().getIdentifier(iconName, "string", context.getPackageName());

            if (resID != 0) {
                holder.icon.setText(context.getResources().getString(resID));
            }
        }

        // The click listener is set again on every bind, so it reports the item and position now
        // shown rather than those from the view's first use.
        holder.bind(link, position);

    }

    @Override
    public int getItemCount() {
        // links must be non-null here, since there is no null guard as in the list adapters.
        return this.links.size();
    }

    public class FeaturedLinkHolder extends RecyclerView.ViewHolder {
        TextView icon;
        TextView title;

        public FeaturedLinkHolder(View v) {
            super(v);
            this.icon = v.findViewById(R.id.featured_link_icon);
            this.title = v.findViewById(R.id.featured_link_title);
        }

        public void bind(final FeaturedLink link, final int position) {
            itemView.setOnClickListener(v -> listener.onLinkClick(link, position));
        }
    }

    public interface OnLinkClickListener {
        void onLinkClick(FeaturedLink link, int position);
    }
}
