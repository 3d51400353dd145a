/*
 * Sets a fade-in and fade-out animation for the activity's next transition. It only takes effect
 * if called right after startActivity or finish.
 */
package com.drarimex.onesource.android.ui;

import android.app.Activity;

import com.drarimex.onesource.android.R;

public final class ActivityTransitions {

    /**
     * Fades to the activity just started.
     */
    public static void apply(Activity activity) {
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
