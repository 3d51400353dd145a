/*
 * Lays items out in a grid whose vertical scrolling is allowed only while scrollEnabled is true
 * and the base GridLayoutManager also allows it.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridLayoutManagerCV extends GridLayoutManager {

    private boolean scrollEnabled = true; // true by default

    public GridLayoutManagerCV(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
