/*
 * Gson target for the SharePoint configuration reply, whose "Table" array holds SPConfig rows; the
 * list stays null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.SPConfig;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SPConfigResponse {

    @SerializedName("Table")
    private List<SPConfig> table;

    public List<SPConfig> getTable() {
        return table;
    }
}
