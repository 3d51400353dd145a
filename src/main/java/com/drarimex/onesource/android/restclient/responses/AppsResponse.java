/*
 * Gson target for a reply whose "Table" array holds App rows; the list stays null if the key is
 * absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.App;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppsResponse {

    @SerializedName("Table")
    private List<App> table;

    public List<App> getTable() {
        return table;
    }
}
