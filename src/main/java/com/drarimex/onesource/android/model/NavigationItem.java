/*
 * Menu entry that Gson can build from JSON, that can pass between Android components through a
 * Parcel, or that Java serialization can write. writeToParcel stores name, icon, link URL and
 * background colour as one four-string array. The Parcel constructor reads them back by the same
 * positions. type is not written, so it comes back null after a round trip.
 */
package com.drarimex.onesource.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NavigationItem implements Parcelable, Serializable {

    /**
     * The platform calls createFromParcel to rebuild items written by writeToParcel, and newArray
     * to allocate typed arrays.
     */
    public final static Creator CREATOR = new Creator() {
        @Override
        public NavigationItem createFromParcel(Parcel in) {
            return new NavigationItem(in);
        }

        @Override
        public NavigationItem[] newArray(int size) {
            return new NavigationItem[size];
        }
    };


    /**
     * The JSON key title fills name.
     */
    @SerializedName("title")
    private String name;

    @SerializedName("FontAwesomeIcon")
    private String icon;

    @SerializedName("linkUrl")
    private String linkUrl;

    @SerializedName("color_background")
    private String color_background;


    private String type;



    public NavigationItem(Parcel in) {

        // The array needs exactly four slots to match what writeToParcel writes; indexes 0 to 3
        // map to name, icon, linkUrl and color_background.
        String[] data = new String[4];
        in.readStringArray(data);
        name = data[0];
        icon = data[1];
        linkUrl = data[2];
        color_background = data[3];
    }

    public String getColor_background() {
        return color_background;
    }

    public String getIcon() {
        return icon;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setColor_background(String color_background) {
        this.color_background = color_background;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order sets the indexes the Parcel constructor reads, so adding or reordering a
        // field means changing both places.
        dest.writeStringArray(new String[]{this.name,
                this.icon, this.linkUrl, this.color_background});
    }


    /**
     * Leaves linkUrl, color_background and type null.
     */
    public NavigationItem(String name, String iconName) {
        this.name = name;
        this.icon = iconName;
    }

    public NavigationItem() {}

}
