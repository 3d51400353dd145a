/*
 * Stand-in for com.thefinestartist:ytpa's YouTubePlayerActivity (a full-screen YouTube player built on the YouTube
 * Android Player API). Neither library is served by any package registry reachable here, so this plain activity
 * only shows which video it was asked to play. It keeps the library's EXTRA_* keys the app uses.
 * It must be declared in AndroidManifest.xml.
 */
package com.thefinestartist.ytpa;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerActivity extends Activity {

    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_PLAYER_STYLE = "player_style";
    public static final String EXTRA_ORIENTATION = "orientation";
    public static final String EXTRA_SHOW_AUDIO_UI = "show_audio_ui";
    public static final String EXTRA_HANDLE_ERROR = "handle_error";
    public static final String EXTRA_ANIM_ENTER = "anim_enter";
    public static final String EXTRA_ANIM_EXIT = "anim_exit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the video id is read here; the other extras go unused, unlike the library's player.
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("YouTube video: " + videoId + "\nhttps://www.youtube.com/watch?v=" + videoId);
        setContentView(text);
    }
}
