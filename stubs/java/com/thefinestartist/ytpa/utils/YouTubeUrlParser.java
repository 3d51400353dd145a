/*
 * Stand-in for com.thefinestartist:ytpa (YouTubePlayerActivity library by TheFinestArtist), which is not served by
 * any package registry reachable here. getVideoId really parses the 11-character video id out of youtube URLs
 * (watch?v=, youtu.be/, embed/, v/, youtube-nocookie.com), as the library does.
 */
package com.thefinestartist.ytpa.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeUrlParser {

    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:[^/\\n\\s]+/\\S+/|(?:v|e(?:mbed)?)/|\\S*?[?&]v=)|youtu\\.be/)([a-zA-Z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);

    public static String getVideoId(String videoUrl) {
        if (videoUrl == null || videoUrl.trim().length() <= 0) {
            return null;
        }
        Matcher matcher = VIDEO_ID.matcher(videoUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
