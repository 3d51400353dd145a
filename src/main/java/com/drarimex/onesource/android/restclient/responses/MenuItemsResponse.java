/*
 * Gson target for the left menu reply, whose "Table" array holds NavigationItem rows; the list
 * stays null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.NavigationItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MenuItemsResponse {

    @SerializedName("Table")
    private List<NavigationItem> table;

    public List<NavigationItem> getTable() {
        return table;
    }
}
