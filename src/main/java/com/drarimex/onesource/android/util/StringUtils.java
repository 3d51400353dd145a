/*
 * String helpers for URL encoding and decoding and for building initials from words.
 */
package com.drarimex.onesource.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class StringUtils {

    /**
     * Returns the input unchanged if the charset is not supported.
     */
    public static String urlDecode(String string) {
        try {
            string = URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return string;
    }
    /**
     * Keeps only the first whitespace-separated word of each name, so ("mary ann", "smith") gives
     * "MS".
     */
    public static String getInitials(String firstName, String lastName) {
        firstName = firstName != null ? firstName.split("\\s+")[0] : firstName;
        lastName = lastName != null ? lastName.split("\\s+")[0] : lastName;
        return capitalizeWords(firstName + " " + lastName);
    }
    /**
     * Builds a string from the uppercased first letter of each word, skipping empty words: "jane
     * doe" gives "JD".
     */
    public static String capitalizeWords(String string) {
        StringBuilder s = new StringBuilder();
        String words[] = string.split("\\s+");
        for (String word : words) {
            if (!word.isEmpty()) {
                s.append("").append(word.substring(0, 1).toUpperCase());
            }
        }
        return s.toString();
    }

    /**
     * Uses form encoding, so spaces become "+"; the input comes back unchanged if the charset is
     * not supported.
     */
    public static String urlEncodeCharset(String string, String charset) {
        try {
            string = URLEncoder.encode(string, charset);
        } catch (UnsupportedEncodingException e) {

        }

        return string;
    }

    public static String urlEncode(String string) {
        return urlEncodeCharset(string, "UTF-8");
    }

}
