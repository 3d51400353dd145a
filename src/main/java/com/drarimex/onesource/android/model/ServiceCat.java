/*
 * Read-only row parsed by Gson from a service catalog reply, holding an id, an icon name and a
 * title.
 */
package com.drarimex.onesource.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A service of a service catalog family.
 */
public class ServiceCat implements Serializable {
    @SerializedName("id")
    private Long id;
    @SerializedName("FontAwesomeIcon")
    private String icon;
    /**
     * Gson fills this from "Title" or, failing that, from "ServiceFamily"; if both keys are
     * present, the last one read wins.
     */
    @SerializedName(value = "Title", alternate = {"ServiceFamily"})
    private String title;

    public String getIcon() {
        return icon;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
