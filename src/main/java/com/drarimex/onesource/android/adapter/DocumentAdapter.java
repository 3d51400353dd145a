/*
 * Lists documents as rows mixed with section header rows, all in the documents row layout. getView
 * decides per item. A section with a title becomes a header through setSectionState(true), a
 * section with an empty title is collapsed by hideRow, and an ordinary document gets a briefcase
 * glyph and its title after setSectionState(false). Because one recycled view can show any of
 * these three kinds in turn, each path sets the visibility of every view it relies on.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.Document;

import java.util.ArrayList;

public class DocumentAdapter extends ArrayAdapter<Document> {
    private final ArrayList<Document> documents;
    private static LayoutInflater inflater = null;

    public DocumentAdapter(Context context, int textViewResourceId, ArrayList<Document> objects) {
        super(context, textViewResourceId, objects);
        this.documents = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Switches one recycled row between header form and normal form.
     */
    public void setSectionState(boolean state, ViewHolder holder, String sectionName) {

        // The outer holder is made visible first because hideRow may have hidden it the last time
        // this view showed an empty section.
        holder.holder.setVisibility(View.VISIBLE);
        if(state){
            holder.section.setText(sectionName);
            holder.section.setVisibility(View.VISIBLE);
            // Header rows take the menu_selected colour as background, and normal rows reset to
            // transparent, so a reused view never keeps the wrong tint.
            holder.holder.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.menu_selected, null));
            holder.icon.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
        }else{
            holder.holder.setBackgroundColor(Color.TRANSPARENT);
            holder.section.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getCount() {
        return documents != null ? documents.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Document rowItem = documents.get(position);
        final ViewHolder holder;
        final Typeface iconFont;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row_docs, parent, false);
            holder.icon = convertView.findViewById((R.id.list_row_icon));
            holder.title = convertView.findViewById(R.id.featured_link_title);
            holder.arrow = convertView.findViewById(R.id.list_row_arrow);
            holder.section = convertView.findViewById(R.id.list_section);
            holder.holder = convertView.findViewById(R.id.list_row_holder);
            convertView.setTag(holder);
        } else {
            // Get holder for reuse
            holder = (ViewHolder) convertView.getTag();
        }

        if(rowItem.isSection()){
            // Section titles must be non-null. An empty title hides the row entirely instead of
            // showing a blank header.
            if(!rowItem.getTitle().equals("")){
                setSectionState(true,holder,rowItem.getTitle());
            }else{
                hideRow(holder);
            }
        }else{
            setSectionState(false,holder,null);
            // Document rows draw the briefcase glyph from the icon font at 30 scaled pixels in the
            // documents blue colour.
            iconFont = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");
            holder.icon.setTypeface(iconFont);
            holder.icon.setTextSize(30);
            holder.icon.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.atos_documents_blue, null));
            holder.icon.setText(getContext().getString(R.string.fa_briefcase));
            holder.title.setText(rowItem.getTitle());
        }

        return convertView;
    }

    /**
     * Collapses every part of the row so it shows no content; the next setSectionState call on
     * this holder undoes it.
     */
    public void hideRow(ViewHolder holder){
        holder.holder.setVisibility(View.GONE);
        holder.section.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
        holder.title.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.GONE);
    }

    private static class ViewHolder {
        TextView icon;
        TextView title;
        TextView section;
        ImageView arrow;
        View holder;
    }
}
