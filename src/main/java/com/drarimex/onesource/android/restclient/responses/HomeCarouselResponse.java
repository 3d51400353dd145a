/*
 * Gson target for the home slider reply, whose "Table" array holds HomeFeed rows; the list stays
 * null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.HomeFeed;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeCarouselResponse {

    @SerializedName("Table")
    private List<HomeFeed> table;

    public List<HomeFeed> getTable() {
        return table;
    }
}
