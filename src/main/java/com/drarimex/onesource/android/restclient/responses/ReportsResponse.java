/*
 * Gson target for a reply whose "Table" array holds Report rows; the list stays null if the key is
 * absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Report;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportsResponse {

    @SerializedName("Table")
    private List<Report> table;

    public List<Report> getTable() {
        return table;
    }
}
