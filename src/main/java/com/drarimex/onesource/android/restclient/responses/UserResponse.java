/*
 * Gson target shared by the sign-in and settings calls, whose "Table" array holds User rows.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.User;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserResponse {

    @SerializedName("Table")
    private List<User> table;

    public List<User> getTable() {
        return table;
    }
}
