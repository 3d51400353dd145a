/*
 * Gson target for a reply whose "Table" array holds Carousel rows; the list stays null if the key
 * is absent.
 */
package com.drarimex.onesource.android.restclient.responses;

import com.drarimex.onesource.android.model.Carousel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CarouselResponse {

    @SerializedName("Table")
    private List<Carousel> table;

    public List<Carousel> getTable() {
        return table;
    }
}
