/*
 * Covers the home screen after sign-in. It checks the featured-link grid and what each link opens,
 * a role's link that opens by itself, the chosen company's logo and the news tab. It also covers
 * switching company from the toolbar spinner and the chat bot reached from the toolbar icon.
 * featuredGrid waits until the grid has laid out the expected number of children, and the tests
 * click those child views directly. switchTo picks the second spinner entry, fills the password
 * prompt and confirms it. When the session already holds the password, no prompt appears and the
 * switch starts at once.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarimex.onesource.android.activity.ChatBotActivity;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.TabFeaturedActivity;
import com.drarimex.onesource.android.fragment.AppsFragment;
import com.drarimex.onesource.android.fragment.HomeFragment;
import com.drarimex.onesource.android.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class HomeTest extends PortalTest {

    private static RecyclerView featuredGrid(MainActivity main, int count) {
        RecyclerView grid = view(main, R.id.rv_featured_links);
        // The wait is on laid-out children rather than on the adapter, because the tests click
        // views from getChildAt.
        waitFor(() -> grid.getChildCount() == count);
        return grid;
    }

    @Test
    public void featuredLinkOpensItsNativeScreenOrTheFeaturedBrowser() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        TextView icon = featuredGrid(main, 3).getChildAt(0).findViewById(R.id.featured_link_icon);
        assertEquals("\uf09d", icon.getText().toString()); // "fa-credit-card", in the link's "rgb(2, 113, 171)"
        assertEquals(Color.rgb(2, 113, 171), icon.getCurrentTextColor());
        featuredGrid(main, 3).getChildAt(0).performClick(); // "Expenses", a NATIVE_APPS link
        // A link whose target is a native section replaces the fragment in the container instead
        // of starting an activity.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppsFragment);

        main.onBackPressed();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // Back rebuilds Home, so the grid is looked up again instead of reusing the old view.
        RecyclerView grid = featuredGrid(main, 3);
        assertTrue(screenText(main).contains("Learning"));
        grid.getChildAt(1).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(TabFeaturedActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("Learning", browser.getStringExtra("title"));
        // The second link starts the featured browser with its title and its position 1 in the
        // link list.
        assertEquals(1, browser.getIntExtra("pos", -1));
    }

    @Test
    public void homeFeatureRoleLinkOpensByItselfOnce() throws Exception {
        MainActivity main = home("dana@globex.example", "dana-pass", 0);
        // The role's link is opened with no tap, once the home data has loaded.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(TabFeaturedActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(0, browser.getIntExtra("pos", -1)); // "Globex Labs", the link of dana's role

        openSection(main, "NATIVE_APPS");
        openSection(main, "NATIVE_HOME");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        featuredGrid(main, 2);
        // Returning to Home later shows the grid but starts nothing, so the automatic open happens
        // only the first time.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void newsTabAndTheLogoOfTheChosenCompany() throws Exception {
        // The last argument picks the second company, which the logo URL below names.
        MainActivity main = home("alice@acme.example", "alice-pass", 1);
        ImageView logo = view(main, R.id.home_actionbar_icon);
        waitFor(() -> logo.getDrawable() != null);
        String url = server.getBaseUrl() + "globex/SharedFiles/logo-company-mobile.png?token=" + User.getInstance().getToken();
        // The logo is requested with the session token appended; the cache is matched on the
        // prefix because the loader's memory keys extend the URL.
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(url)));
        assertFalse(logo.hasOnClickListeners()); // Globex has no chat bot

        ((ViewPager) view(main, R.id.home_tab_viewpager)).setCurrentItem(1);
        RecyclerView news = view(main, R.id.rv_rss_feed);
        // The pager's second page holds the news list, which loads two feed items.
        waitFor(() -> news.getAdapter().getItemCount() == 2);
        assertTrue(screenText(main).contains("Chip supply improves"));
    }

    @Test
    public void switchCompanyFromTheToolbarAsksThePasswordAndOpensTheOtherCompany() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        User.getInstance().setPasswd(null); // a session that does not hold the password
        Spinner companies = view(main, R.id.quick_switch_spinner);
        assertEquals("Acme Corp", companies.getSelectedItem());

        String acme = User.getInstance().getCompany();
        switchTo(companies, "alice-typo");
        assertTrue(dialogText().contains("Invalid password"));
        assertEquals("Acme Corp", companies.getSelectedItem());
        assertEquals(acme, User.getInstance().getCompany()); // the session stays on Acme
        // A wrong password shows an error, moves the spinner back and leaves the session's company
        // URL and name unchanged.
        assertEquals("Acme Corp", User.getInstance().getCompanyName());

        switchTo(companies, "alice-pass"); // the refused password is not kept: the prompt comes back

        // The right password passes through the connect screen and then a new main screen for the
        // other company.
        MainActivity globex = next(next(main, ConnectActivity.class), MainActivity.class);
        online();
        assertEquals("Globex", User.getInstance().getCompanyName());
        featuredGrid(globex, 2);
        assertTrue(screenText(globex).contains("Globex Labs"));
    }

    @Test
    public void switchWithoutNetworkKeepsTheCompany() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        Spinner companies = view(main, R.id.quick_switch_spinner);
        String acme = User.getInstance().getCompany();
        java.lang.reflect.Field monitor = com.drarimex.onesource.android.biometric.NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        ((com.drarimex.onesource.android.biometric.NetworkMonitor) monitor.get(null)).onLost(null); // the device loses its network
        // The server is stopped as well, so no request could succeed.
        server.stop();

        companies.setSelection(1); // the session holds the password: no prompt
        assertTrue(dialogText().contains(main.getString(R.string.dialog_network_error_message)));
        assertEquals("Acme Corp", companies.getSelectedItem());
        assertEquals(acme, User.getInstance().getCompany());
        assertEquals("Acme Corp", User.getInstance().getCompanyName());
        online();
    }

    private static void switchTo(Spinner companies, String password) {
        // Index 1 is the second company; selecting it starts the switch.
        companies.setSelection(1);
        assertTrue(dialogText().contains("Please enter your password"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatBotGetsTypedAndSpokenMessages() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        ImageView chatBotIcon = view(main, R.id.home_actionbar_icon);
        waitFor(chatBotIcon::hasOnClickListeners);
        Thread.sleep(500); // the company logo, asked for first, has had time to arrive: the chat-bot icon stays
        waitFor(() -> true);
        // The drawables are compared through their constant state, which is shared by drawables
        // from the same resource, since the instances differ.
        assertEquals(main.getDrawable(R.drawable.icon_chatbot).getConstantState(), chatBotIcon.getDrawable().getConstantState());
        chatBotIcon.performClick();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Media volume is set to a known 7 first, so its restoration can be checked after the chat
        // is left.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ActivityController<ChatBotActivity> controller =
                Robolectric.buildActivity(ChatBotActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ChatBotActivity chat = controller.get();
        WebView bot = view(chat, R.id.webView1);
        // The bot page URL carries the company URL, the session token and fixed flags marking a
        // call from the app.
        assertEquals("https://www.chatbot-host.example/OneSourceBot.html?instanceurl=" + User.getInstance().getCompany()
                + "&token=" + User.getInstance().getToken() + "&fromNativeApp=1&dest=mobile", shadowOf(bot).getLastLoadedUrl());

        EditText input = view(chat, R.id.et_filterData);
        input.setText("Where is my payslip?");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("SendToBot(\"Where is my payslip?\");", shadowOf(bot).getLastEvaluatedJavascript());
        // Done sends the typed text as a SendToBot JavaScript call and clears the field.
        assertEquals("", input.getText().toString());

        view(chat, R.id.itv_microphone).performClick();
        Intent listen = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        // The chat is paused before the speech result is delivered and resumed after, as when the
        // recogniser activity returns.
        controller.pause();
        ArrayList<String> heard = new ArrayList<>();
        heard.add("book a meeting room");
        shadowOf(chat).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        controller.resume();
        // The heard phrase is sent with its first letter capitalised, so book becomes Book.
        assertEquals("SendToBot(\"Book a meeting room\");", shadowOf(bot).getLastEvaluatedJavascript());

        controller.pause(); // leaving the chat bot gives the media volume back
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
