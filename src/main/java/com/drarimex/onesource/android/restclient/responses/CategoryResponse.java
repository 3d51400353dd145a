/*
 * Gson target for a reply whose "Table" array holds Category rows, shared by the feed, road map
 * and timeline calls.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Category;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryResponse {

    @SerializedName("Table")
    private List<Category> table;

    public List<Category> getTable() {
        return table;
    }
}
