/*
 * Gson target for a reply whose "Table" array holds Content rows, used for service catalog product
 * details.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Content;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContentResponse {

    @SerializedName("Table")
    private List<Content> table;

    public List<Content> getTable() {
        return table;
    }
}
