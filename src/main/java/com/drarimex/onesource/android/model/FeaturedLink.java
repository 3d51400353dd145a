/*
 * Holds one featured link tile read from JSON, with Gson keys mapped onto fields, an
 * ORMLite-generated id, and bookmark state kept on the client. The colour getters substitute fixed
 * rgb() strings when the server sends nothing. The display order arrives as a string but is read
 * back as an int.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class FeaturedLink implements Serializable{
    /**
     * Has no Gson key annotation; because of generatedId, ORMLite assigns it when the object is
     * created in the database.
     */
    @DatabaseField(generatedId = true, unique = true) private Long id;
    @SerializedName("Title") private String title;
    @SerializedName("LinkUrl") private String link;
    @SerializedName("FontAwesomeIcon") private String icon;
    /**
     * Kept as the raw JSON text; getShowOrder and setShowOrder convert between text and int in
     * each direction.
     */
    @SerializedName("int_ShowOrder") private String showOrder;
    @SerializedName("color_iconMobile") private String color_iconMobile;
    @SerializedName("color_Font") private String color_Font;
    @SerializedName("color_background") private String color_background;
    @SerializedName("color_icon") private String color_icon;
    @SerializedName("lastUpdate") private String lastUpdate;
    @SerializedName("select_DataAccess") private String dataAccess;
    /**
     * Has no JSON key annotation and is set by the app through setBookmarkId, which, unlike in
     * Report and SmallNews, does not touch isBookmarked.
     */
    private Long bookmarkId;
    private boolean isBookmarked;

    public Long getBookmarkId() {
        return bookmarkId;
    }

    /**
     * Null or empty falls back to "rgb(255, 255, 255)", and any other value is returned unchanged,
     * even one that is not a colour; getColor_background and getColor_icon follow the same rule.
     */
    public String getColor_Font() {
        if (color_Font == null || color_Font.contentEquals(""))
            return "rgb(255, 255, 255)";
        return color_Font;
    }

    public String getColor_background() {
        if (color_background == null  || color_background.contentEquals(""))
            return "rgb(2,113,171)";
        return color_background;
    }

    public String getColor_icon() {
        if (color_icon == null || color_icon.contentEquals(""))
            return "rgb(255, 255, 255)";
        return color_icon;
    }

    /**
     * Unlike the other colour getters this one has no default, so it returns null when the JSON
     * lacked the key.
     */
    public String getColor_iconMobile() {
        return color_iconMobile;
    }

    public String getIcon() {
        return icon;
    }

    public Long getId() {
        return id;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLink() {
        return link;
    }

    /**
     * Null or "" gives 0 and "7" gives 7, while other non-numeric text such as " 7" with a space
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getShowOrder() {
        if (showOrder != null && !showOrder.equals(""))
            return Integer.parseInt(showOrder);
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getdataAccess() {
        return dataAccess;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarkId(Long bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setColor_Font(String color_Font) {
        this.color_Font = color_Font;
    }

    public void setColor_background(String color_background) {
        this.color_background = color_background;
    }

    public void setColor_icon(String color_icon) {
        this.color_icon = color_icon;
    }

    public void setColor_iconMobile(String color_iconMobile) {
        this.color_iconMobile = color_iconMobile;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Stores the decimal text, so 12 becomes "12" and getShowOrder parses it back to 12.
     */
    public void setShowOrder(int showOrder) {
        this.showOrder = "" + showOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setdataAccess(String dataAccess) {
        this.dataAccess = dataAccess;
    }
}
