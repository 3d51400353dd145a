/*
 * Tests for the news sections, each starting from a logged-in main screen reached through
 * PortalTest's helpers. The native news feed is checked for category section rows, dated items,
 * the bottom-menu category filter and an item's HTML opening in the web view. The RSS section is
 * checked for newest-first cards, the source filter, a pull-to-refresh started by calling the
 * layout's refresh listener directly, and a card opening its link. Two tests take the server's
 * lock: one to delay answers until the user has switched sections, one to change a user's sources
 * on the server.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarimex.onesource.android.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import portal.PortalServer;

public class NewsTest extends PortalTest {

    @Test
    public void newsFeedInCategorySectionsWithDatesOpensAnItemWithContent() throws Exception {
        // Company index 0 picks the first company if the login offers a choice; home also marks
        // the device online and waits for Home.
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_NEWSFEED");
        ListView list = view(main, R.id.newsfeed_list);
        // rows waits until the adapter has exactly five rows; a dated item reads as its short
        // date, a colon, a newline and its title, with icon glyphs removed.
        assertEquals(Arrays.asList("Company", "Mar03:\nNew headquarters opening", "Mar01:\nBoard meeting notes",
                "Events", "Mar02:\nSummer party"), rows(list, 5));

        // a section row and an item without content open nothing
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        // A condition that is already true just idles the main looper once, so any reaction to the
        // clicks runs before checking that no web view appeared.
        waitFor(() -> true);
        assertNull(main.findViewById(R.id.webView1));

        ((ViewGroup) view(main, R.id.bottom_menu)).findViewWithTag("bot_layout_holder_2").performClick();
        // After the third bottom tab (tag index 2) is tapped, only that category's section row and
        // its single item remain, so row 1 is the item.
        assertEquals(Arrays.asList("Events", "Mar02:\nSummer party"), rows(list, 2));
        shadowOf(list).performItemClick(1);
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        // The item's content is loaded as HTML data with a base URL, not fetched from a URL.
        assertEquals("<p>Save the date: 21 June.</p>", shadowOf((WebView) view(main, R.id.webView1)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void leavingTheNewsFeedBeforeItsCategoriesCome() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        ListView drawer = view(main, R.id.drawerList);
        // The drawer's items come from the portal, so they must arrive before the server is
        // locked, or openSection would time out waiting for them.
        waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 1);
        synchronized (server) { // the portal answers once the user has gone on to Apps
            openSection(main, "NATIVE_NEWSFEED");
            openSection(main, "NATIVE_APPS");
        }
        // settle waits until no HTTP call is running or queued, so the late categories answer is
        // handled while Apps is already showing.
        settle();
        // Apps uses the same list id; the late news answer must not replace its three rows.
        assertEquals(Arrays.asList("Acme Expenses", "Acme Travel", "Acme Helpdesk"), rows(view(main, R.id.newsfeed_list), 3));
    }

    @Test
    public void rssNewsNewestFirstFilteredBySourceAndPulledToRefresh() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_RSSFEED");
        RecyclerView cards = view(main, R.id.rv_rss_feed);
        waitFor(() -> cards.getChildCount() == 3);
        // Visible text runs from the source tabs (All, then each source) to each card's title,
        // timestamp and source, newest card first.
        assertTrue(screenText(main), screenText(main).contains("All\nReuters\nTechWire\n"
                + "Markets close higher\n2025-03-03 12:15:00\nReuters\nNew phones announced\n2025-03-03 08:40:00\nTechWire\n"
                + "Tablet sales slow\n2025-03-02 18:00:00\nTechWire\n"));

        ((ViewGroup) view(main, R.id.my_inside_linear)).getChildAt(2).performClick();
        // Child 2 of the tab row is the second source after All; only its two cards remain.
        waitFor(() -> cards.getChildCount() == 2);

        // the pull gesture's end hands over to the layout's refresh listener (Robolectric runs no spinner animation)
        SwipeRefreshLayout swipe = view(main, R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field, which is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing is already true right after onRefresh, before the reload is answered.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        // The chosen source stays selected after the reload.
        assertTrue(screenText(main), screenText(main).contains("All\nReuters\nTechWire\n" // the refreshed source, newest first
                + "New phones announced\n2025-03-03 08:40:00\nTechWire\nTablet sales slow\n2025-03-02 18:00:00\nTechWire\n"));
        assertEquals(2, cards.getChildCount());

        cards.getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        // A card opens its article link as a URL in the web view.
        assertEquals("https://techwire.example/new-phones", shadowOf((WebView) view(main, R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rssRefreshWithoutTheChosenSourceShowsAll() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_RSSFEED");
        RecyclerView cards = view(main, R.id.rv_rss_feed);
        waitFor(() -> cards.getChildCount() == 3);
        ((ViewGroup) view(main, R.id.my_inside_linear)).getChildAt(2).performClick(); // TechWire
        waitFor(() -> cards.getChildCount() == 2);

        // The server keeps each user's JSON in a map keyed by e-mail; its RSSList property decides
        // which sources later answers list.
        Field users = PortalServer.class.getDeclaredField("users");
        users.setAccessible(true);
        synchronized (server) { // the portal now gives alice Reuters only
            ((Map<String, JsonObject>) users.get(server)).get("alice@acme.example").addProperty("RSSList", "Reuters");
        }
        SwipeRefreshLayout swipe = view(main, R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // The chosen source is gone after the reload, so the filter falls back to All, leaving one
        // tab and a single card.
        assertTrue(screenText(main), screenText(main).contains("All\nReuters\nMarkets close higher\n2025-03-03 12:15:00\nReuters\n"));
        assertEquals(1, cards.getChildCount());
    }
}
