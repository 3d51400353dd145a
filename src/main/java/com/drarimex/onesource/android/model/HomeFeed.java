/*
 * Holds one home feed entry parsed by Gson: a button bar title, a title, two text lines, content,
 * a file URL, two font colours and two image URLs. Every getter returns its field unchanged, so a
 * key missing from the JSON reads back as null, with no defaults like those in FeaturedLink.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HomeFeed implements Serializable{
    /**
     * Has no JSON key annotation and no setter, so only Gson matching the field name "id" can fill
     * it; otherwise it stays null.
     */
    private Long id;
    @SerializedName("ButtonBarTitle")
    private String ButtonBarTitle;
    @SerializedName("Title")
    private String title;
    /**
     * color_FontDesktop and color_Font arrive as separate keys, and getFontColorDesktop and
     * getFontColor each return their own value with no fallback to the other.
     */
    @SerializedName("color_FontDesktop")
    private String fontColorDesktop;
    @SerializedName("color_Font")
    private String fontColor;
    @SerializedName("Line1")
    private String line1;
    @SerializedName("Line2")
    private String line2;
    @SerializedName("fileUrl")
    private String fileUrl;
    @SerializedName("Content")
    private String content;
    /**
     * The JSON key imgUrl fills tabletteImgUrl, while mobileImgUrl has its own key; the two are
     * independent and either may be null.
     */
    @SerializedName("imgUrl")
    private String tabletteImgUrl;
    @SerializedName("mobileImgUrl")
    private String mobileImgUrl;

    public String getButtonBarTitle() {
        return ButtonBarTitle;
    }

    public String getContent() {
        return content;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getFontColorDesktop() {
        return fontColorDesktop;
    }

    public Long getId() {
        return id;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getMobileImgUrl() {
        return mobileImgUrl;
    }

    public String getTabletteImgUrl() {
        return tabletteImgUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setButtonBarTitle(String buttonBarTitle) {
        ButtonBarTitle = buttonBarTitle;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontColorDesktop(String fontColorDesktop) {
        this.fontColorDesktop = fontColorDesktop;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setMobileImgUrl(String mobileImgUrl) {
        this.mobileImgUrl = mobileImgUrl;
    }

    public void setTabletteImgUrl(String tabletteImgUrl) {
        this.tabletteImgUrl = tabletteImgUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
