/*
 * Holds one carousel item as Serializable data, keeping every value, including the show order, as
 * a String. Fields keep their capitalised or prefixed names, and the getters and setters reuse
 * those names. Setting a bookmark id also marks the item as bookmarked.
 */
package com.drarimex.onesource.android.model;

import java.io.Serializable;

public class Carousel implements Serializable {

    private String id;

    private String LinkUrl;

    private String select_Carousel;

    private String FontAwesomeIcon;

    /**
     * Kept as text, so numeric use needs a parse; a non-numeric value is stored without complaint.
     */
    private String int_ShowOrder;

    private String itemName;

    private String lastUpdate;

    private String Content;

    /**
     * Set to true through setBookmarkId; setBookmarked(false) clears it but leaves bookmarkId
     * unchanged.
     */
    private boolean isBookmarked;

    private Long bookmarkId;


    public String getLinkUrl() {
        return LinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        LinkUrl = linkUrl;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public String getSelect_Carousel() {
        return select_Carousel;
    }

    public void setSelect_Carousel(String select_Carousel) {
        this.select_Carousel = select_Carousel;
    }

    public Long getBookmarkId() {
        return bookmarkId;
    }

    /**
     * Sets the flag to true for any argument, including null, so the flag and the id can disagree.
     */
    public void setBookmarkId(Long bookmarkId) {
        this.bookmarkId = bookmarkId;
        this.setBookmarked(true);
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getFontAwesomeIcon() {
        return FontAwesomeIcon;
    }

    public void setFontAwesomeIcon(String FontAwesomeIcon) {
        this.FontAwesomeIcon = FontAwesomeIcon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInt_ShowOrder() {
        return int_ShowOrder;
    }

    public void setInt_ShowOrder(String int_ShowOrder) {
        this.int_ShowOrder = int_ShowOrder;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
