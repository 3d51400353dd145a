/*
 * Service category from JSON: id, icon name and a title taken from the ServiceFamily key. DocID
 * and showOrder have no key annotation and are filled by field name or by their setters. As ints
 * they default to 0.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceCategory implements Serializable {
    @SerializedName("id")
    private Long id;
    @SerializedName("FontAwesomeIcon")
    private String icon;
    /**
     * The JSON key ServiceFamily, not Title, fills title.
     */
    @SerializedName("ServiceFamily")
    private String title;
    private int DocID;
    private int showOrder;

    public int getDocID() {
        return DocID;
    }

    public String getIcon() {
        return icon;
    }

    public Long getId() {
        return id;
    }

    public int getShowOrder() {
        return showOrder;
    }

    public String getTitle() {
        return title;
    }

    public void setDocID(int docID) {
        DocID = docID;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setShowOrder(int showOrder) {
        this.showOrder = showOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
