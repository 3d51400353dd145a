/*
 * Gives every grid card the same margin, half the spacing dimension, on all four sides.
 */
package com.drarimex.onesource.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.R;

/**
 * Equal spacing around the cards of the RSS grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context) {
        halfSpacing = context.getResources().getDimensionPixelSize(R.dimen.rss_grid_spacing) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Two neighbours each add half, so a 16px dimension gives 8px per side, 16px between cards
        // and 8px at the grid's edge.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
