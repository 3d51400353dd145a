/*
 * Builds the bottom menu in two steps that must run in order. createTabHolders makes empty
 * equal-width slots, then addTabs fills each slot with an inflated tab and sets the click listener
 * on it. addTabs finds slots by tag, so titles must not outnumber the slots created, and icons
 * must have at least as many entries as titles.
 */
package com.drarimex.onesource.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarimex.onesource.android.R;

import java.util.ArrayList;

/**
 * Bottom tab bar of the sections: equal slots tagged "bot_layout_holder_" + i, each with a
 * Font Awesome icon and a label tagged "titleView". The click listener is set on the slot.
 */
public final class BottomMenuBuilder {

    public static void createTabHolders(Context context, LinearLayout bottomMenu, int count) {
        // Clears the bar first, so calling this again rebuilds the slots instead of adding more.
        bottomMenu.removeAllViews();
        for (int i = 0; i < count; i++) {
            LinearLayout holder = new LinearLayout(context);
            holder.setOrientation(LinearLayout.VERTICAL);
            holder.setGravity(Gravity.CENTER);
            holder.setTag("bot_layout_holder_" + i);
            // Width 0 with weight 1 makes the slots share the bar's width equally; for example, 4
            // slots on a 400px bar get 100px each.
            bottomMenu.addView(holder, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    public static void addTabs(Context context, LinearLayout bottomMenu, View.OnClickListener listener,
                               ArrayList<String> titles, ArrayList<String> icons) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The font is loaded from assets on every call, and createFromAsset throws if the file is
        // missing.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        for (int i = 0; i < titles.size(); i++) {
            // Slot i is the one created with index i. A missing slot gives null here, and the next
            // line would then fail.
            ViewGroup holder = bottomMenu.findViewWithTag("bot_layout_holder_" + i);
            // Clears any tab left by an earlier call, so running addTabs again replaces the tabs
            // rather than stacking them.
            holder.removeAllViews();
            inflater.inflate(R.layout.bottom_menu_tab, holder, true);

            TextView iconView = holder.findViewById(R.id.bottom_menu_tab_icon);
            iconView.setTypeface(font);
            String icon = icons.get(i);
            if (icon != null) {
                // Maps an icon name to a string resource by turning hyphens into underscores; for
                // example, "fa-home" looks up R.string.fa_home. An unknown name gives 0, and the
                // icon keeps the layout's own text.
                int id = context.getResources().getIdentifier(icon.replaceAll("-", "_"), "string", context.getPackageName());
                if (id != 0) {
                    iconView.setText(context.getString(id));
                }
            }
            ((TextView) holder.findViewWithTag("titleView")).setText(titles.get(i));
            // Every slot gets the same listener, so the listener has to tell tabs apart from the
            // view it receives, such as by its tag.
            holder.setOnClickListener(listener);
        }
    }
}
