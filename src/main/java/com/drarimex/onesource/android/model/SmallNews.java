/*
 * Compact news item built by NewsFeedItem.toSmallNews or read from JSON. It keeps the date twice:
 * as the raw displayedDate string and as a separately set Date in dDate. The two can therefore
 * disagree, or dDate can be null. Bookmark handling matches Report, where setting a bookmark id
 * also marks the item bookmarked.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class SmallNews  implements Serializable {
    /**
     * Raw text from displayedDate; nothing in this class parses it into dDate.
     */
    @SerializedName("displayedDate")
    private String date;
    @SerializedName("Title")
    private String title;
    @SerializedName("select_FeedCategory")
    private String category;
    @SerializedName("FontAwesomeIcon")
    private String icon;
    private String link;
    private String content;
    private String current;
    /**
     * Has a getter but no setter, so it stays 0 unless filled by field name.
     */
    private int ContentLength;
    /**
     * NewsFeedItem.toSmallNews sets it only when its date string parses; otherwise it is null.
     */
    private Date dDate;
    private Long id;
    private Long bookmarkId;
    private boolean isSection;
    private boolean isBookmarked;

    /**
     * Leaves category, icon, link, content, dDate and id null.
     */
    public SmallNews(String title, String date) {
        this.title = title;
        this.date = date;
    }

    /**
     * Builds an item carrying only the id, with title and date left null.
     */
    public SmallNews(Long id) {
        this.id = id;
    }


    public Long getBookmarkId() {
        return bookmarkId;
    }

    public String getCategory() {
        return this.category;
    }

    public String getContent() {
        return this.content;
    }

    public int getContentLength() {
        return ContentLength;
    }

    public String getCurrent() {
        return current;
    }

    public String getDate() {
        return date;
    }

    public String getIcon() {
        return this.icon;
    }

    public Long getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public Date getdDate() {
        return dDate;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public boolean isSection() {
        return isSection;
    }

    /**
     * Marks the item bookmarked for any argument, null included.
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

    public void setContent(String content) {
        this.content = content;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setdDate(Date dDate) {
        this.dDate = dDate;
    }
}
