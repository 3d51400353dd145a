/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player, a jar Google hands out outside
 * any package registry; none serves it here). Only the member the app names is kept: the PlayerStyle enum, passed
 * to com.thefinestartist.ytpa.YouTubePlayerActivity (itself a stand-in) as an extra.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        /**
         * The library also has MINIMAL and CHROMELESS.
         */
        DEFAULT
    }
}
