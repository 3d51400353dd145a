/*
 * Gson target for both survey lookups, whose "Table" array holds Survey rows; the list stays null
 * if absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Survey;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SurveyResponse {

    @SerializedName("Table")
    private List<Survey> table;

    public List<Survey> getTable() {
        return table;
    }
}
