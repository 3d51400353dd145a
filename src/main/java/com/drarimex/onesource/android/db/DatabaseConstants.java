package com.drarimex.onesource.android.db;

/**
 * ENCRYPTED is a compile-time constant. Readers inline it, so changing it needs them rebuilt.
 */
public class DatabaseConstants {

    /** SQLCipher is not served here, so the plain database is used. */
    public static final boolean ENCRYPTED = false;
}
