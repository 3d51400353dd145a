/*
 * Gson target for the service family details reply, whose "Table" array holds ServiceCat rows; the
 * list stays null if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.ServiceCat;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceCatalogResponse {

    @SerializedName("Table")
    private List<ServiceCat> table;

    public List<ServiceCat> getTable() {
        return table;
    }
}
