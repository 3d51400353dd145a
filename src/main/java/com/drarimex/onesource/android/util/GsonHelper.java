/*
 * Converts objects to and from JSON with one default Gson instance that is created on first use.
 */
package com.drarimex.onesource.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {
    private static Gson gson;
    private static Gson getGson() {
        if (gson == null)
            gson = new GsonBuilder().create();
        return gson;
    }
    public static <T> String toJson(T object) {
        return getGson().toJson(object);
    }
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // Class.cast on int.class fails for the boxed Integer that Gson returns, so int takes an
        // unchecked cast; Gson returns null for null or empty input.
        return classOfT == int.class?(T) getGson().fromJson(json, classOfT):classOfT.cast(getGson().fromJson(json, classOfT));
    }
}
