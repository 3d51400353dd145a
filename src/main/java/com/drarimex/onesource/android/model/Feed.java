/*
 * Carries one feed entry as read from JSON: title, content, category and two int date values, plus
 * an id that ORMLite generates and that has no accessor here.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Feed implements Serializable {
    @SerializedName("Title") private String title;
    @SerializedName("Content") private String content;
    /**
     * Declared int, so Gson needs a numeric JSON value for this key; the same holds for
     * displayedDate.
     */
    @SerializedName("lastUpdate") private int lastUpdate;
    @SerializedName("displayedDate") private int displayedDate;
    @SerializedName("select_FeedCategory") private String category;
    /**
     * Generated by ORMLite on insert; the class exposes no getter or setter for it.
     */
    @DatabaseField(generatedId = true, unique = true) private Long id;

    public String getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    public int getDisplayedDate() {
        return displayedDate;
    }

    public int getLastUpdate() {
        return lastUpdate;
    }

    public String getTitle() {
        return title;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDisplayedDate(int displayedDate) {
        this.displayedDate = displayedDate;
    }

    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
