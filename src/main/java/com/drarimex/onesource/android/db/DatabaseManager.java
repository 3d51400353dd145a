/*
 * Lazily builds one DatabaseHelper for the process and returns the same instance to every caller.
 */
package com.drarimex.onesource.android.db;

import android.content.Context;

/**
 * Keeps the one ORMLite helper of the app.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Synchronized so that two threads calling this at once cannot build two helpers.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }
}
