/*
 * Gson target for the news feed reply, whose "Table" array holds SmallNews rows; the list stays
 * null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.SmallNews;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NewsResponse {

    @SerializedName("Table")
    private List<SmallNews> table;

    public List<SmallNews> getTable() {
        return table;
    }
}
