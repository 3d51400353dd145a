/*
 * Gson target for the SSO email check, whose "Table" array holds SSO rows; the list stays null if
 * absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.SSO;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckSSOResponse {

    @SerializedName("Table")
    private List<SSO> table;

    public List<SSO> getTable() {
        return table;
    }
}
