/*
 * Tests for the roadmap and timeline sections, which show a category page by posting a form into
 * the web view. The PostedWebView shadow records the last posted URL and body. Each test logs in,
 * opens a section from the drawer and checks the page URL (company, page name, URL-encoded
 * category, language), the form-encoded credentials, switching and highlighting bottom tabs, an
 * empty category table, leaving mid-load, and how the web view client handles the sign-in page.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.AppUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Robolectric's own WebView drops postUrl, so this shadow is needed to see what was posted.
 */
@Config(shadows = PortalTest.PostedWebView.class)
public class RoadmapTest extends PortalTest {

    /** Opens the section and returns its web view once the first category's page is posted. */
    private PostedWebView open(MainActivity main, String link) {
        openSection(main, link);
        PostedWebView web = PostedWebView.of((WebView) view(main, R.id.webView1));
        // The first category's page is posted only once the categories arrive, so wait for a
        // recorded URL.
        waitFor(() -> web.url != null);
        return web;
    }

    @Test
    public void roadmapCategoryTabsPostTheirRoadmapAndHighlight() {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        PostedWebView web = open(main, "NATIVE_ROADMAPS");
        String page = User.getInstance().getCompany() + "/Roadmaps.aspx?name=";
        // The space in the category name is encoded as %20.
        assertEquals(page + "Digital%20Workplace&lng=EN", web.url);
        // The credentials go as a form body, with @ encoded as %40.
        assertEquals("email=alice%40acme.example&userPassword=alice-pass&userLogin=alice%40acme.example", web.body);

        View menu = view(main, R.id.bottom_menu);
        View first = menu.findViewWithTag("bot_layout_holder_0");
        View second = menu.findViewWithTag("bot_layout_holder_1");
        // Tapping the second tab posts its own category page into the same web view.
        second.performClick();
        assertEquals(page + "Cloud%20Migration&lng=EN", web.url);
        String color = ((MyApplication) main.getApplication()).getColor();
        // The selected tab gets the darkened application color, while the other tab keeps the
        // plain color.
        assertEquals(AppUtils.parseDarkenedColor(color), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(AppUtils.parseColor(color), ((ColorDrawable) first.getBackground()).getColor());
    }

    @Test
    public void timelineCategoryTabsPostTheirTimeline() {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        PostedWebView web = open(main, "NATIVE_TIMELINES");
        String page = User.getInstance().getCompany() + "/TimelinePage.aspx?name=";
        assertEquals(page + "Company%20History&lng=EN", web.url);
        view(main, R.id.bottom_menu).findViewWithTag("bot_layout_holder_1").performClick();
        assertEquals(page + "Product%20Launches&lng=EN", web.url);
    }

    @Test
    public void aPasswordWithFormCharactersIsPostedEncoded() {
        MainActivity main = login("frank@acme.example", "fr&nk+1=50%", 0);
        // Each form character in the password is encoded (& as %26, + as %2B, = as %3D, % as %25),
        // so it cannot split or alter the form fields.
        String body = "email=frank%40acme.example&userPassword=fr%26nk%2B1%3D50%25&userLogin=frank%40acme.example";
        assertEquals(body, open(main, "NATIVE_ROADMAPS").body);
        assertEquals(body, open(main, "NATIVE_TIMELINES").body);
    }

    @Test
    public void anEmptyCategoryTablePostsNothing() throws Exception {
        MainActivity main = login("frank@acme.example", "fr&nk+1=50%", 1);
        // login alone, unlike home, does not mark the device online.
        online();
        openSection(main, "NATIVE_ROADMAPS");
        // With no categories there is nothing to post, and an error message shows instead.
        assertTrue(alertText().contains("An error occurred"));
        assertNull(PostedWebView.of((WebView) view(main, R.id.webView1)).url);
        openSection(main, "NATIVE_TIMELINES");
        // settle lets the timelines answer arrive before checking that it also posted nothing.
        settle();
        assertNull(PostedWebView.of((WebView) view(main, R.id.webView1)).url);
    }

    @Test
    public void leavingBeforeTheCategoriesArriveIsNoCrash() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        synchronized (server) { // the stand-in portal (answering under this lock) answers once the user has left both sections
            openSection(main, "NATIVE_ROADMAPS");
            openSection(main, "NATIVE_TIMELINES");
            openSection(main, "NATIVE_APPS");
        }
        // Delivering the held answers inside this test makes any crash they cause fail here rather
        // than in a later test.
        settle();
    }

    @Test
    public void theSignInPageIsAnsweredByPostingTheCategoryPageAlone() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        online();
        for (String link : new String[] {"NATIVE_ROADMAPS", "NATIVE_TIMELINES"}) {
            PostedWebView web = open(main, link);
            String page = web.url;
            // Clearing the URL makes the next assertion prove that a new post happened.
            web.url = null;
            WebView webView = view(main, R.id.webView1);
            String auth = User.getInstance().getCompany() + "auth.aspx";
            // Returning true means the client handles the sign-in URL itself, and it answers by
            // posting the same category page again.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(auth, true)));
            assertEquals(page, web.url);
        }
    }

}
