/*
 * Gson target for a reply whose "Table" array holds Contact rows; the list stays null if the key
 * is absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Contact;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsResponse {

    @SerializedName("Table")
    private List<Contact> table;

    public List<Contact> getTable() {
        return table;
    }
}
