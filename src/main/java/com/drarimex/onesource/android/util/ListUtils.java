/*
 * Checks whether a list of strings holds a given string, comparing contents; a null list or a null
 * string gives false.
 */
package com.drarimex.onesource.android.util;

import java.util.ArrayList;

public class ListUtils {
    public static boolean contains(ArrayList<String> list, String string) {
        if (list != null && string != null)
            for (String item : list)
                if (item.contentEquals(string))
                    return true;
        return false;
    }
}
