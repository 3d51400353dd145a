/*
 * Subclass of the material TabLayout that adds nothing; both constructors pass their arguments
 * straight to it.
 */
package com.drarimex.onesource.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutCV extends TabLayout {

	public TabLayoutCV(Context context) {
		super(context);
	}

	public TabLayoutCV(Context context, AttributeSet attr) {
		super(context, attr);
	}
}
