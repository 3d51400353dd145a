/*
 * Read-only pair of id and intro strings; nothing here assigns them.
 */
package com.drarimex.onesource.android.model;

public class Survey {
    private String id;
    private String intro;

    public String getId() {
        return id;
    }

    public String getIntro() {
        return intro;
    }
}
