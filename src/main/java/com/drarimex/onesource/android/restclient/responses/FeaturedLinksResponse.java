/*
 * Gson target for a reply whose "Table" array holds FeaturedLink rows; the list stays null if the
 * key is absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.FeaturedLink;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeaturedLinksResponse {

    @SerializedName("Table")
    private List<FeaturedLink> table;

    public List<FeaturedLink> getTable() {
        return table;
    }
}
