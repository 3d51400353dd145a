/*
 * Opens the ORMLite notifications database and creates the Notification table when the file is
 * first created. It also hands out a Dao for Notification rows keyed by Integer, created once and
 * then reused.
 */
package com.drarimex.onesource.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drarimex.onesource.android.model.Notification;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite helper of the notifications store.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "onesource-notifications.db";
    private static final int DATABASE_VERSION = 1;

    private Dao<Notification, Integer> notificationDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Notification.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrown so opening the database fails, rather than going on without the table.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs only if DATABASE_VERSION is raised above the version stored in the file; it changes
     * nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<Notification, Integer> getNotificationDao() throws SQLException {
        // Created on the first call and returned from the cache afterwards.
        if (notificationDao == null) {
            notificationDao = getDao(Notification.class);
        }
        return notificationDao;
    }
}
