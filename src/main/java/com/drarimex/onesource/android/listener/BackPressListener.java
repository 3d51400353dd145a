/*
 * Declares a single no-argument callback, onBackPressed.
 */
package com.drarimex.onesource.android.listener;

public interface BackPressListener {
    void onBackPressed();
}
