/*
 * Robolectric tests that star items across the app's sections, then check the Bookmarks screen's
 * tabs. They also cover persistence across a restart of the application object, un-starring,
 * opening a PDF bookmark and row reuse. The static helpers chain together. star opens a section
 * row and calls starPage to tap the star of the web page it opens. starContact does the same
 * through a separate contact activity. tab switches the bottom menu and returns the rows shown.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.activity.ContactActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.TabFeaturedActivity;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.model.Carousel;
import com.drarimex.onesource.android.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bookmarks starred in the sections, shown by category in the Bookmarks screen and reopened from there. */
@Config(shadows = PortalTest.PostedWebView.class)
public class BookmarksTest extends PortalTest {

    /** Opens the row of a drawer section's list and taps the star of the page it opens. */
    static void star(MainActivity main, String section, int row, int rows) {
        openSection(main, section);
        ListView list = view(main, R.id.newsfeed_list);
        rows(list, rows);
        // row is a zero-based list position, so star(main, "NATIVE_DOCUMENTS", 4, 5) taps the last
        // of five rows.
        shadowOf(list).performItemClick(row);
        starPage(main);
    }

    static void starPage(MainActivity main) {
        // The page opens asynchronously, so the star is tapped only after the web view exists.
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        shadowOf(main).clickMenuItem(R.id.action_star);
    }

    /** Opens a contact of the Contacts list (or a Contact bookmark's row) and taps its star. */
    static void starContact(MainActivity main, int row) {
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(row);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The contact opens in its own activity. The test builds that activity from the intent
        // main started, stars the contact there, and hands its result back to main as if it had
        // finished.
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        shadowOf(contact).clickMenuItem(R.id.action_star);
        shadowOf(main).receiveResult(open, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
    }

    /** The Bookmarks screen's rows under a tab (0 All, 1 Contacts, 2 Apps, 3 Documents, 4 News). */
    static List<String> tab(MainActivity main, int tab, int rows) {
        ((ViewGroup) view(main, R.id.bottom_menu)).findViewWithTag("bot_layout_holder_" + tab).performClick();
        // Each bottom menu holder is found by its tag, so tab 3 is "bot_layout_holder_3". After
        // the click, the list holds that tab's rows.
        return rows(view(main, R.id.newsfeed_list), rows);
    }

    @Test
    public void starsFromEveryScreenShowUnderTheirTabsAndReopen() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        RecyclerView links = view(main, R.id.rv_featured_links);
        waitFor(() -> links.getAdapter().getItemCount() == 3);
        // A RecyclerView creates view holders only during layout, so the list is laid out by hand
        // before the holder at position 1 is looked up.
        links.layout(0, 0, 1000, 2000);
        links.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Learning"
        System.setProperty("robolectric.createActivityContexts", "true"); // the browser centres its tab on the display
        TabFeaturedActivity browser = next(main, TabFeaturedActivity.class);
        System.clearProperty("robolectric.createActivityContexts");
        waitFor(() -> ((ViewGroup) view(browser, R.id.ll_carousel_container)).getChildCount() == 3);
        shadowOf(browser).clickMenuItem(R.id.action_star);
        browser.finish();

        // One item is starred in each section: an app, a document, a report, a news item, an RSS
        // card and a contact, on top of the featured link.
        star(main, "NATIVE_APPS", 1, 3);
        star(main, "NATIVE_DOCUMENTS", 4, 5);
        star(main, "NATIVE_REPORTS", 1, 5);
        star(main, "NATIVE_NEWSFEED", 1, 5);
        openSection(main, "NATIVE_RSSFEED");
        RecyclerView cards = view(main, R.id.rv_rss_feed);
        waitFor(() -> cards.getChildCount() == 3);
        cards.getChildAt(1).performClick();
        starPage(main);
        openSection(main, "NATIVE_CONTACTS");
        rows(view(main, R.id.newsfeed_list), 3);
        starContact(main, 1);

        openSection(main, "NATIVE_BOOKMARKS");
        // Rows show the title and, on a second line, the category label; the contact row has no
        // label. The report lands under Documents, the RSS card under News, and the featured link,
        // labelled Global, under News as well.
        List<String> all = Arrays.asList("Sofia Rossi", "Acme Travel\nApps", "Security rules\nDocuments",
                "Sales dashboard\nDocuments", "New headquarters opening\nNews", "New phones announced\nNews", "Learning\nGlobal");
        assertEquals(all, tab(main, 0, 7));
        // Each category tab shows a slice of the All list, so All lists the categories in tab
        // order: index 0 is Contacts, 1 is Apps, 2 to 3 are Documents and 4 to 6 are News.
        assertEquals(all.subList(0, 1), tab(main, 1, 1));
        assertEquals(all.subList(1, 2), tab(main, 2, 1));
        assertEquals(all.subList(2, 4), tab(main, 3, 2));
        assertEquals(all.subList(4, 7), tab(main, 4, 3));

        // the app starts again (its own start-up opens the database anew): the rows are still there
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Switching to Home and back makes the Bookmarks screen load its rows again after the
        // restart.
        openSection(main, "NATIVE_HOME");
        openSection(main, "NATIVE_BOOKMARKS");
        assertEquals(all, tab(main, 0, 7));

        // reopen the featured link: its page, starred; un-starring takes it off the News tab
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(6);
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        PostedWebView page = PostedWebView.of(view(main, R.id.webView1));
        assertEquals(server.getBaseUrl() + "acme/learnsite/Home.aspx", page.url);
        assertTrue(page.body, page.body.endsWith("&token=" + User.getInstance().getToken()));
        // The filled star shows the page is still a bookmark, so the tap below removes it.
        assertEquals(R.drawable.ic_star, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_star).getIcon()).getCreatedFromResId());
        shadowOf(main).clickMenuItem(R.id.action_star);
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.webView1) == null);
        // Only the featured link leaves the News tab, so the two rows left are the first two of
        // the News slice.
        assertEquals(all.subList(4, 6), tab(main, 4, 2));
    }

    @Test
    public void unstarringAReopenedBookmarkTakesItOffEveryScreenOfItsCategory() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        star(main, "NATIVE_DOCUMENTS", 4, 5);
        openSection(main, "NATIVE_CONTACTS");
        rows(view(main, R.id.newsfeed_list), 3);
        starContact(main, 1);

        openSection(main, "NATIVE_BOOKMARKS");
        assertEquals(Arrays.asList("Security rules\nDocuments"), tab(main, 3, 1));
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(0);
        starPage(main);
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.webView1) == null);
        assertEquals(Collections.emptyList(), tab(main, 3, 0));
        assertEquals(Arrays.asList("Sofia Rossi"), tab(main, 1, 1));
        // This time the contact is opened from its row in the Bookmarks list and un-starred there.
        starContact(main, 0);
        assertEquals(Collections.emptyList(), tab(main, 1, 0));

        // the category's own screens no longer show them starred
        openSection(main, "NATIVE_CONTACTS");
        rows(view(main, R.id.newsfeed_list), 3);
        assertEquals(Collections.emptyList(), tab(main, 1, 0));
        openSection(main, "NATIVE_DOCUMENTS");
        rows(view(main, R.id.newsfeed_list), 5);
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(4);
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        // The outlined star shows that the document, opened from its own section, is no longer a
        // bookmark.
        assertEquals(R.drawable.ic_star_border, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_star).getIcon()).getCreatedFromResId());
    }

    @Test
    public void aBookmarkedFeaturedLinkToAPdfOpensIt() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        Carousel pdf = new Carousel(); // a featured link starred in the featured-links browser
        pdf.setItemName("Q1 results");
        pdf.setLinkUrl(server.getBaseUrl() + "acme/SharedFiles/q1-results.pdf");
        // The bookmark is inserted straight into the database under the "Featured Links" category,
        // which the Bookmarks screen labels Global and lists under News.
        MyApplication.getDaoSession().getBookmarkDao().insert(new Bookmark("Q1 results", "Featured Links", pdf));
        openSection(main, "NATIVE_BOOKMARKS");
        assertEquals(Arrays.asList("Q1 results\nGlobal"), tab(main, 4, 1));
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(0);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        // The row starts an outside viewer with the PDF MIME type and the link as its data, rather
        // than showing a web page.
        assertEquals("application/pdf", viewer.getType());
        assertEquals(pdf.getLinkUrl(), viewer.getDataString());
    }

    @Test
    public void aContactRowMadeFromAnotherBookmarksRowShowsNoOtherLabel() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        star(main, "NATIVE_APPS", 1, 3);
        openSection(main, "NATIVE_CONTACTS");
        rows(view(main, R.id.newsfeed_list), 3);
        starContact(main, 1);
        openSection(main, "NATIVE_BOOKMARKS");
        assertEquals(Arrays.asList("Sofia Rossi", "Acme Travel\nApps"), tab(main, 0, 2));
        ListView list = view(main, R.id.newsfeed_list);
        // Row 1, an app row with a label, is built first and passed in as the recycled view for
        // row 0, the contact. The contact's label must then come back empty.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.list_row_bu)).getText().toString());
    }
}
