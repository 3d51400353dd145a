package com.drarimex.onesource.android.db;

import android.content.Context;

/**
 * Opens the bookmarks database (schema {@link DaoMaster#SCHEMA_VERSION}); tables are made on first open.
 */
public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    /**
     * Passes the context and file name on to DaoMaster.OpenHelper.
     */
    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }
}
