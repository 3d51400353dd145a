/*
 * Gson target for the RSS reply, whose "Table" array holds NewsFeedItem rows; the list stays null
 * if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.NewsFeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RSSResponse {

    @SerializedName("Table")
    private List<NewsFeedItem> table;

    public List<NewsFeedItem> getTable() {
        return table;
    }
}
