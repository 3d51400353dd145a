/*
 * Stand-in for com.thefinestartist:ytpa (YouTubePlayerActivity library by TheFinestArtist), which is not served by
 * any package registry reachable here. Only the constant the app passes is kept.
 */
package com.thefinestartist.ytpa.enums;

public enum Orientation {
    AUTO
}
