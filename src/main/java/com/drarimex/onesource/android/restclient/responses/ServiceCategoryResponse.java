/*
 * Gson target for the service catalog category reply, whose "Table" array holds ServiceCategory
 * rows; the list stays null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.ServiceCategory;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceCategoryResponse {

    @SerializedName("Table")
    private List<ServiceCategory> table;

    public List<ServiceCategory> getTable() {
        return table;
    }
}
