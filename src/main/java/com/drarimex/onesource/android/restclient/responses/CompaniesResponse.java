/*
 * Gson target for a "Table" array of Company rows. Unlike the other wrappers shown, it has a
 * setter, so the list can be replaced after parsing.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Company;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompaniesResponse {

    @SerializedName("Table")
    private List<Company> table;

    public List<Company> getTable() {
        return table;
    }

    public void setTable(List<Company> table) {
        this.table = table;
    }
}
