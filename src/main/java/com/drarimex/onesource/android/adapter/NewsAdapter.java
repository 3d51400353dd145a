/*
 * Binds a list of SmallNews items to news cards in a RecyclerView and passes taps to a listener
 * with the item and its current position. The list is kept as the reference the caller passed, so
 * the caller changes it and notifies the adapter. Images come from the shared Universal Image
 * Loader, which is set up on the first bind if no one has done so yet.
 */
package com.drarimex.onesource.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Cards of the RSS news grid: image, title, date and source.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private final ArrayList<SmallNews> news;
    private final OnNewsClickListener listener;
    private final Context context;

    public interface OnNewsClickListener {
        void onNewsClick(SmallNews item, int pos);
    }

    public NewsAdapter(ArrayList<SmallNews> news, OnNewsClickListener listener, Context context) {
        this.news = news;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_news_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SmallNews item = news.get(position);
        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDate());
        // The card's source label shows the item's category.
        holder.source.setText(item.getCategory());

        ImageLoader imageLoader = ImageLoader.getInstance();
        // displayImage needs an initialized loader, so the first bind sets it up when no earlier
        // screen has.
        if (!imageLoader.isInited()) {
            AppUtils.initImageLoader(context);
        }
        imageLoader.displayImage(item.getIcon(), holder.image);

        // Each bind replaces the listener of the recycled card, so a tap always refers to the item
        // last bound to it.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                return; // the card is being removed or the list updated
            // The position is read at tap time rather than taken from the bind, so it stays
            // correct after inserts or moves that did not rebind this card.
            listener.onNewsClick(news.get(holder.getAdapterPosition()), holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    /**
     * Caches the four view lookups so a recycled card is not searched again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView date;
        final TextView source;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.news_card_image);
            title = view.findViewById(R.id.news_card_title);
            date = view.findViewById(R.id.news_card_date);
            source = view.findViewById(R.id.news_card_source);
        }
    }
}
