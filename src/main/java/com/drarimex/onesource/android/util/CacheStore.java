/*
 * Writes a value to the private "cache" preferences, with the time it was stored under itemName +
 * "Time" and the current user's company name under itemName + "Company" (an empty string when no
 * company is set). The three entries are committed together by apply(), which writes to disk in
 * the background.
 */
package com.drarimex.onesource.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarimex.onesource.android.model.User;

import timber.log.Timber;

public class CacheStore {
    public static void saveCache(Context context, String itemName, String data) {
        SharedPreferences prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
        Timber.d("storing cache ("+itemName+")");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(itemName, data);
        editor.putLong(itemName+"Time", System.currentTimeMillis());
        editor.putString(itemName+"Company", User.getInstance().getCompanyName() != null ? User.getInstance().getCompanyName() : "");
        editor.apply();
    }
}
