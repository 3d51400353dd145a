/*
 * Hosts a web chat page and feeds it the user's typed or spoken text by calling the page's
 * SendToBot script function. onCreate wires the keyboard Done action, sets up the toolbar, and
 * loads the page. The speaker button starts speech recognition, and onActivityResult sends the
 * first match. While the screen is in front, the music stream is muted: onResume saves the current
 * volume into savedVolume and sets it to zero, and onPause puts it back. Restoring therefore
 * relies on muteAudio having run first.
 */
package com.drarimex.onesource.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.support.FileHelper;

import org.json.JSONObject;

import java.util.ArrayList;

public class ChatBotActivity extends SessionExpiryActivity {

    /**
     * Page showing the chat; sendMessageToBot runs script in it, so it must be set in onCreate
     * before any message is sent.
     */
    WebView webView;
    /**
     * Text box used for typed messages; recognized speech is also shown here briefly before being
     * cleared.
     */
    EditText inputField;
    private Context context;

    @SuppressLint("InflateParams")
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent means the custom view gets its layout params from the action bar when set
        // as its custom view.
        View customActionBar = inflater.inflate(R.layout.action_bar_chatbot, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.atos_home_blue, null)));
            actionBar.setCustomView(customActionBar);
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void loadChatBotPage() {
        // JavaScript must be on for the page to run and for evaluateJavascript calls from
        // sendMessageToBot to reach SendToBot.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view instead of opening
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url;
        // Without a company value the page is never loaded and the view stays empty.
        if (User.getInstance().getCompany() != null) {
            url = "https://www.chatbot-host.example/OneSourceBot.html?" +
                    "instanceurl=" + User.getInstance().getCompany().replace("https://", "") +
                    "&token=" + User.getInstance().getToken() +
                    "&fromNativeApp=1&dest=mobile";
            webView.loadUrl(url);
        }
    }

    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Request code 1234 must match the check in onActivityResult, or the result is ignored.
        startActivityForResult(intent, 1234);
    }

    /**
     * Music-stream volume captured by muteAudio; it stays 0 until muteAudio first runs.
     */
    private int savedVolume;

    public void restoreVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful speech result for this screen's request is handled; other codes go
        // straight to super.
        if ((requestCode == 1234) && (resultCode == RESULT_OK)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {
                // Capitalizes the first letter of the best match, so "hello bot" becomes "Hello
                // bot".
                String text = matches.get(0).substring(0, 1).toUpperCase() + matches.get(0).substring(1);
                inputField.setText(text);
                inputField.setSelection(inputField.getText().length());
                sendMessageToBot(text);
            }
            // The field is cleared after sending, and also when recognition returned no matches.
            inputField.setText("");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chat_bot);
        inputField = findViewById(R.id.et_filterData);
        webView = findViewById(R.id.webView1);

        // Keyboard button
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing Done sends non-empty text and clears the box; empty text is ignored but the
        // action is still consumed.
        inputField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!inputField.getText().toString().isEmpty()) {
                    sendMessageToBot(inputField.getText().toString());
                    inputField.setText("");
                }
                handled = true;
            }
            return handled;
        });
        context = this;
        setupToolbar();
        loadChatBotPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While offline, any item other than Up shows the offline dialog and falls through to
        // default handling. Up always works.
        if (item.getItemId() != android.R.id.home && !FileHelper.isOnline(context)) {
            FileHelper.showOfflineDialog(context);
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before leaving so it does not stay open over the previous
            // screen.
            hideKeyboard(inputField);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Puts back the volume saved by muteAudio when the screen leaves the foreground.
        restoreVolume(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mutes music each time the screen returns, saving the volume then in effect.
        muteAudio(this);
        super.onResume();
    }

    public void speakButtonClicked(View view) {
        startSpeechRecognition();
    }

    /**
     * The call is asynchronous and its result is discarded, since the callback is null.
     */
    private void sendMessageToBot(String message) {
        // Quote and escape the text so it stays a single JavaScript string literal
        webView.evaluateJavascript("SendToBot(" + JSONObject.quote(message) + ");", null);
    }

    public void muteAudio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Saves the volume before zeroing it; restoreVolume later writes it back.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
