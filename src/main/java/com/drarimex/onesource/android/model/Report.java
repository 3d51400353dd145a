/*
 * Report entry from JSON with title, category, order, link, last-update text and a data-access
 * value. Alongside these it keeps client-side id, section flag and bookmark state. setBookmarkId
 * also marks the report bookmarked, while setBookmarked on its own can clear the flag.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Report implements Serializable {

    @SerializedName("Title")             private String title;
    @SerializedName("category")          private String category;
    /**
     * Unlike in FeaturedLink this is an int, so Gson needs a numeric JSON value here.
     */
    @SerializedName("int_ShowOrder")     private int showOrder;
    @SerializedName("LinkUrl")           private String link;
    /**
     * Exposed through getDate and setDate rather than under its own name.
     */
    @SerializedName("lastUpdate")        private String lastUpdate;
    @SerializedName("select_DataAccess") private String dataAccess;
    private Long id;

    private Long bookmarkId;
    /**
     * Not read from JSON; it defaults to false and changes only through setIsSection.
     */
    private boolean isSection;
    private boolean isBookmarked;

    public Long getBookmarkId() {
        return bookmarkId;
    }

    public String getCategory() {
        return this.category;
    }

    public String getDate() {
        return this.lastUpdate;
    }

    public Long getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public int getShowOrder() {
        return showOrder;
    }

    public String getTitle() {
        return this.title;
    }

    public String getdataAccess() {
        return dataAccess;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public boolean isSection() {
        return isSection;
    }

    /**
     * Sets isBookmarked to true for any argument, null included; to unmark the report, call
     * setBookmarked(false) afterwards.
     */
    public void setBookmarkId(Long bookmarkId) {
        this.bookmarkId = bookmarkId;
        setBookmarked(true);
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setShowOrder(int showOrder) {
        this.showOrder = showOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setdataAccess(String dataAccess) {
        this.dataAccess = dataAccess;
    }
}
