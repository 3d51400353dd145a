/*
 * Gson target for a reply whose "Table" array holds Document rows; the list stays null if the key
 * is absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Document;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DocumentsResponse {

    @SerializedName("Table")
    private List<Document> table;

    public List<Document> getTable() {
        return table;
    }
}
