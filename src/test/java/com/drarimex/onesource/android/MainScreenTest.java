/*
 * Tests the shell of the main screen around its sections. It covers the server's drawer menu, the
 * home slider and survey banner, and which fragment each section code opens. It also covers back
 * and up navigation, colour parsing, and leaving the screen while answers or images are still on
 * their way. shown returns the fragment in the container and barTitle the title text of the custom
 * action bar; most checks read these two. Several tests finish or destroy the activity, let late
 * work arrive through settle or waitFor, and pass only if handling it throws nothing.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.SurveyActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.fragment.HomeFragment;
import com.drarimex.onesource.android.fragment.NotificationFragment;
import com.drarimex.onesource.android.fragment.WebViewFragment;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends PortalTest {

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String barTitle(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    @Config(shadows = PostedWebView.class)
    public void drawerShowsTheServersMenuAndOpensAWebPage() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        ListView drawer = view(main, R.id.drawerList);
        // This user's server menu has 19 rows; Home comes first, and the rows at 9 and 15 are
        // items the server defines.
        java.util.List<String> menu = rows(drawer, 19);
        assertEquals("Home", menu.get(0));
        assertEquals("Innovation Carousel", menu.get(9));
        assertEquals("Intranet", menu.get(15));

        // the header keeps the user's position when the drawer is opened
        ((DrawerLayout) view(main, R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Idling the main looper lets the drawer's opening work run before the header is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(main, R.id.tv_userposition).getVisibility());
        assertEquals("Project Manager", ((TextView) view(main, R.id.tv_userposition)).getText().toString());

        // A section code can also be a full URL, which opens a web page fragment instead of a
        // native screen.
        openSection(main, server.getBaseUrl() + "acme/Intranet.aspx");
        waitFor(() -> shown(main) instanceof WebViewFragment);
        PostedWebView page = PostedWebView.of(shown(main).getView().findViewById(R.id.webView1));
        assertEquals(server.getBaseUrl() + "acme/Intranet.aspx", page.url);
        // The page is posted with the session token as the last form field.
        assertTrue(page.body, page.body.endsWith("&token=" + User.getInstance().getToken()));
        assertEquals("Intranet", barTitle(main));

        main.onBackPressed();
        // Back from a web page section returns to Home.
        waitFor(() -> shown(main) instanceof HomeFragment);
    }

    @Test
    public void homeSliderAdvancesAndASlideOpensItsFileOrContent() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        ViewPager slides = view(main, R.id.carousel_pager);
        waitFor(() -> slides.getAdapter().getCount() == 2);
        assertTrue(screenText(main).contains("Welcome to Acme OneSource\nYour company in your pocket"));
        // instantiateItem gives the slide fragment for a position, whose view is then read and
        // clicked directly.
        View first = ((Fragment) slides.getAdapter().instantiateItem(slides, 0)).getView();
        assertEquals(Color.WHITE, ((TextView) first.findViewById(R.id.welcome_carousel_title)).getCurrentTextColor()); // "rgb(255, 255, 255)"
        waitFor(() -> ((ImageView) first.findViewById(R.id.welcome_background)).getDrawable() != null); // its image from the portal
        waitFor(() -> slides.getCurrentItem() == 1); // by itself, after 4 s

        ((Fragment) slides.getAdapter().instantiateItem(slides, 1)).getView().performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The second slide links to a file: the click starts a view intent on the PDF URL, with
        // the email and session token as its query.
        assertEquals(server.getBaseUrl() + "acme/SharedFiles/q1-results.pdf?email=alice%40acme.example&token="
                + User.getInstance().getToken(), pdf.getDataString());

        first.performClick();
        Intent content = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), content.getComponent().getClassName());
        // The first slide carries HTML content instead of a link and opens it in WebViewActivity.
        assertEquals("<h1>Welcome</h1><p>Everything Acme, in one place.</p>", content.getStringExtra("content"));
    }

    @Test
    public void surveyBannerTakesOrDeclinesTheSurvey() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        View banner = view(main, R.id.surveyCV);
        // The banner is shown only once the survey offer has arrived.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(screenText(main).contains("Tell us how you like the new OneSource app (2 minutes)."));

        view(main, R.id.btn_survey_yes).performClick();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) view(survey, R.id.webView1)).getLastLoadedUrl();
        assertTrue(page, page.contains("tokenAuth.aspx?token=" + User.getInstance().getToken() + "&url="));
        // The survey page goes through token authentication, with its target encoded in the url
        // parameter, so ? and = appear as %3F and %3D.
        assertTrue(page, page.endsWith("SurveyPage.aspx%3Fid%3DS-ACME-1"));
        // Taking the survey hides the banner.
        assertEquals(View.GONE, banner.getVisibility());

        // back on the main screen the survey is offered again, and this time declined
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(main));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        view(main, R.id.btn_survey_no).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        waitFor(() -> server.getDeclinedSurveys().size() == 1);
        // Declining tells the server which survey was refused.
        assertEquals("S-ACME-1", server.getDeclinedSurveys().get(0).get("surveyId").getAsString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        // Each pair maps a section code to the simple class name of the fragment expected in the
        // container.
        String[][] routes = {{"NATIVE_CAROUSEL_1", "CarouselFragment"}, {"NATIVE_APPS", "AppsFragment"},
                {"NATIVE_DOCUMENTS", "DocumentsFragment"}, {"NATIVE_CONTACTS", "ContactListFragment"},
                {"NATIVE_REPORTS", "ReportsFragment"}, {"NATIVE_TDASHBOARD", "DashboardFragment"},
                {"NATIVE_ROADMAPS", "RoadmapFragment"}, {"NATIVE_TIMELINES", "RoadmapFragment2"},
                {"NATIVE_SERVICECATALOG", "ServiceCatalogFragment"}, {"NATIVE_NEWSFEED", "NewsFeedFragment"},
                {"NATIVE_RSSFEED", "RssFeedFragment"}, {"NATIVE_BOOKMARKS", "BookmarksFragment"},
                {"NATIVE_NOTIFICATIONS", "NotificationFragment"}, {"NATIVE_SETTINGS", "SettingsFragment"},
                {"NATIVE_HELP", "WebViewFragment"}, {"NATIVE_HOME", "HomeFragment"}};
        for (String[] route : routes) {
            openSection(main, route[0]);
            waitFor(() -> shown(main).getClass().getSimpleName().equals(route[1]));
            long shownAt = System.currentTimeMillis(); // the user reads the screen while its answers arrive
            // Half a second per screen lets the section's requests answer while it is still shown,
            // before the next section replaces it.
            waitFor(() -> System.currentTimeMillis() - shownAt > 500);
            // The help section is a web page fragment whose link argument is the relative help
            // page.
            if (route[0].equals("NATIVE_HELP")) assertEquals("/MobileHelp.aspx", shown(main).getArguments().getString("link"));
        }

        openSection(main, "NATIVE_LOGOUT");
        // The logout code asks for confirmation instead of leaving at once.
        assertTrue(dialogText().contains("Are you sure you want to log out?"));
    }

    @Test
    public void backReturnsHomeFromASectionAndStepsBackInAWebPage() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_APPS");
        waitFor(() -> !(shown(main) instanceof HomeFragment));
        main.onBackPressed();
        waitFor(() -> shown(main) instanceof HomeFragment);
        // Returning Home also resets the page title the application holds.
        assertEquals("Home", MyApplication.instance.getPageTitle());

        openSection(main, "NATIVE_HELP");
        waitFor(() -> shown(main) instanceof WebViewFragment);
        WebView page = shown(main).getView().findViewById(R.id.webView1);
        shadowOf(page).setCanGoBack(true);
        main.onBackPressed();
        // While the page has history, Back steps back once inside the WebView and keeps the
        // fragment.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(shown(main) instanceof WebViewFragment);
        shadowOf(page).setCanGoBack(false);
        main.onBackPressed();
        // With no history left, Back leaves the page for Home.
        waitFor(() -> shown(main) instanceof HomeFragment);

        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Back on Home finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void colourStringsFromTheServerAreParsed() throws Exception {
        assertEquals(Color.rgb(2, 113, 171), AppUtils.parseColor("rgb(2, 113, 171)"));
        // Spaces after the commas are optional in rgb(...).
        assertEquals(Color.rgb(0, 128, 96), AppUtils.parseColor("rgb(0,128,96)"));
        // A hex string is not parsed and falls back to blue, as null does.
        assertEquals(Color.BLUE, AppUtils.parseColor("#008060"));
        assertEquals(Color.BLUE, AppUtils.parseColor(null));
        // Darkening subtracts 40 from each channel and stops at 0: 30, 113, 171 give 0, 73, 131.
        assertEquals(Color.rgb(0, 73, 131), AppUtils.parseDarkenedColor("rgb(30, 113, 171)"));

        // the drawer item's colour becomes the section's bar colour
        MainActivity main = home("bob@globex.example", "bob-pass", 0);
        openSection(main, "NATIVE_DOCUMENTS");
        waitFor(() -> "Documents".equals(barTitle(main)));
        // The section's drawer item colour, rgb(0, 128, 96) here, becomes the background of the
        // bar's custom view.
        assertEquals(Color.rgb(0, 128, 96), ((ColorDrawable) main.getSupportActionBar().getCustomView().getBackground()).getColor());
    }

    /** A section opened over Home, even from another section, goes on the back stack: the bar's arrow steps back to Home. */
    @Test
    public void barArrowStepsBackFromASectionToHome() throws Exception {
        MainActivity main = home("bob@globex.example", "bob-pass", 0);
        openSection(main, "NATIVE_APPS");
        // Documents is opened from Apps, not from Home, yet the arrow must lead straight to Home.
        openSection(main, "NATIVE_DOCUMENTS");
        waitFor(() -> "Documents".equals(barTitle(main)));
        Toolbar bar = view(main, R.id.home_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The navigation arrow is an ImageButton child of the toolbar, so every such child is
            // clicked.
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        waitFor(() -> shown(main) instanceof HomeFragment);
        assertEquals("Home", MyApplication.instance.getPageTitle());
    }

    /** The slider of a main screen that is gone advances no more. */
    @Test
    public void leavingStopsTheSlider() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        ViewPager slides = view(main, R.id.carousel_pager);
        waitFor(() -> slides.getAdapter().getCount() == 2);
        main.finish();
        // finish alone does not run onDestroy here, so it is called through the instrumentation on
        // the main thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main));
        int slide = slides.getCurrentItem();
        long left = System.currentTimeMillis();
        // Five seconds exceeds the 4 s between slides, so a slider still running would have moved
        // at least once.
        waitFor(() -> System.currentTimeMillis() - left > 5000);
        assertEquals(slide, slides.getCurrentItem());
    }

    /** Opened from a notification, the main screen shows the notifications once the menu has loaded, and stays there. */
    @Test
    public void openedFromANotificationShowsTheNotifications() throws Exception {
        Notification notif = new Notification();
        notif.setTitle("Town hall");
        notif.setCategory("FLASH");
        notif.setLink(server.getBaseUrl() + "globex/TownHall.aspx");
        // The main screen is built from the sign-in intent plus the notification extras, as if
        // launched from a notification.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn("bob@globex.example", "bob-pass")
                .putExtra("fromNotif", true).putExtra("notif", notif)).setup().get();
        online();
        ListView drawer = view(main, R.id.drawerList);
        waitFor(() -> drawer.getAdapter().getCount() > 1);
        settle();
        // The check comes after the drawer menu has loaded and work has settled, because loading
        // the menu must not swap the notification screen for Home.
        assertTrue(shown(main) instanceof NotificationFragment);
    }

    /** The main screen left before its menu arrives takes no answer that comes later. */
    @Test
    public void leavingBeforeTheMenuArrives() throws Exception {
        Intent signedIn = signedIn("bob@globex.example", "bob-pass");
        online();
        synchronized (server) { // the portal answers once the user has left
            Robolectric.buildActivity(MainActivity.class, signedIn).setup().pause().stop().destroy();
        }
        // settle lets the late answer arrive; the test passes only if handling it for a destroyed
        // screen throws nothing.
        settle();
    }

    /** Logs in with a password and returns the intent of the main screen it starts. */
    private static Intent signedIn(String email, String password) {
        ConnectActivity login = openLogin();
        typeLogin(login, email, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The intent is taken rather than run, so callers can add extras or build the activity
        // themselves.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void leavingTheAppWhileTheSlidesImageIsOnItsWay() throws Exception {
        // The loader is initialised when no earlier test has done so, so that pause and the later
        // cache check act on a configured loader.
        if (!ImageLoader.getInstance().isInited()) AppUtils.initImageLoader(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().pause(); // the slide's image is slow to come
        try {
            ConnectActivity login = openLogin();
            // The guest entry signs in without typing credentials.
            view(login, R.id.guest_access).performClick();
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
            MainActivity main = controller.get();
            ViewPager slides = view(main, R.id.carousel_pager);
            waitFor(() -> slides.getChildCount() == 1 && shown(main) instanceof HomeFragment); // the slide has asked for its image
            main.onBackPressed(); // Back on Home leaves the app
            assertTrue(main.isFinishing());
            // The controller takes the finished activity through pause, stop and destroy before
            // the image can arrive.
            controller.pause().stop().destroy();
        } finally {
            // The loader is a singleton, so it is resumed in finally even if the test fails,
            // keeping later tests from waiting on a paused loader.
            ImageLoader.getInstance().resume();
        }
        // Once resumed, the image load completes after the screen is gone; the wait ends when the
        // image is in the memory cache.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.contains("guest/SharedFiles/slide-mobile.jpg")));
        Thread.sleep(200); // the image is handed to the main thread
        waitFor(() -> true);
    }
}
