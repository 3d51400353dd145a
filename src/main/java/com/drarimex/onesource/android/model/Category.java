/*
 * Holds a category's display name and icon name as two plain strings with getters and setters.
 */
package com.drarimex.onesource.android.model;

public class Category {
    private String FontAwesomeIcon;
    private String Name;

    public String getFontAwesomeIcon() {
        return FontAwesomeIcon;
    }

    public void setFontAwesomeIcon(String FontAwesomeIcon) {
        this.FontAwesomeIcon = FontAwesomeIcon;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {

        this.Name = Name;
    }


}
