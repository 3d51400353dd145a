/*
 * ORMLite table row holding a title and timestamp, keyed by recordId as its id field, so two rows
 * with the same recordId cannot both be stored.
 */
package com.drarimex.onesource.android.support.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class HistoryEntry {

    @DatabaseField
    private String title;

    @DatabaseField
    private Long timestamp;

    @DatabaseField(id = true)
    private String recordId;

    @Override
    public String toString() {
        // Joins the three fields with spaces, and a null field prints as "null".
        return title + " " + timestamp + " " + recordId;
    }
}
