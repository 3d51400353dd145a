/*
 * Persistent record of one notification, mapped by ORMLite to the "notifications" table with one
 * column per annotated field. Fields are filled through setters, and only title, category, msg and
 * link can be read back through getters here. Serializable lets a whole record travel inside an
 * Intent or Bundle.
 */
package com.drarimex.onesource.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A received push notification (stored by ExternalReceiver, opened by NotificationFragment).
 */
@DatabaseTable(tableName = "notifications")
public class Notification implements Serializable {

    /**
     * Stays null on a new object until ORMLite inserts the row and writes the generated key back
     * into this field.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String time;

    @DatabaseField
    private String title;

    @DatabaseField
    private String category;

    @DatabaseField
    private String msg;

    @DatabaseField
    private String icon;

    @DatabaseField
    private String link;

    @DatabaseField
    private String instanceName;

    /**
     * ORMLite needs this no-argument constructor to build objects for rows it reads back.
     */
    public Notification() {}

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
