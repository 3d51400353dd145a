/*
 * Robolectric tests of a carousel section. They cover loading its items and opening each kind of
 * item: a PDF, a video and a posted page. They also check that credentials are posted again when
 * the portal's sign-in page answers, that an empty carousel shows no items, and how a back
 * broadcast behaves after the carousel was left.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.ui.carousel.CarouselAdapter;
import com.thefinestartist.ytpa.YouTubePlayerActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

@Config(shadows = PortalTest.PostedWebView.class)
public class CarouselTest extends PortalTest {

    @Test
    public void itemsOpenTheirContentPdfVideoOrPage() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        online();
        openSection(main, "NATIVE_CAROUSEL_1");
        AdapterView<?> items = view(main, R.id.carousel_feed_pager);
        WebView webView = view(main, R.id.webView1);
        waitFor(() -> items.getAdapter().getCount() == 4);
        CarouselAdapter adapter = (CarouselAdapter) items.getAdapter();
        // The names of the first and last of the four items are joined, so one assertion checks
        // both ends of the order.
        assertEquals("Idea box|Innovation lab", adapter.getCarousel(0).getItemName() + "|" + adapter.getCarousel(3).getItemName());
        // Opening the carousel already shows the first item's content in the web view.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Send us your ideas."));

        items.performItemClick(items.getChildAt(1), 1, 1);
        // A PDF item first loads a page that calls Carousel.openPdf(. The view intent for the file
        // follows asynchronously, hence the wait.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Carousel.openPdf("));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + server.getBaseUrl() + "acme/SharedFiles/innovation.pdf",
                pdf.getAction() + " " + pdf.getDataString());

        items.performItemClick(items.getChildAt(2), 2, 2);
        // A video item starts the player activity with the id in the "video_id" extra.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", video.getStringExtra("video_id"));

        items.performItemClick(items.getChildAt(3), 3, 3);
        PostedWebView web = PostedWebView.of(webView);
        String page = server.getBaseUrl() + "acme/Innovation.aspx";
        assertEquals(page, web.url);
        // The body is form-encoded, so the "@" of the email becomes %40, and the user's token is
        // appended last.
        assertEquals("email=alice%40acme.example&userPassword=alice-pass&userLogin=alice%40acme.example&token="
                + User.getInstance().getToken(), web.body);

        // the portal's sign-in page answers with the credentials posted again to the item's page
        web.url = null;
        // The anonymous request describes a main-frame GET redirect to auth.aspx, as the WebView
        // client would receive it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.getBaseUrl() + "acme/auth.aspx"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        assertEquals(page, web.url);
    }

    /** A link to a carousel without items shows none; a carousel the user has left no longer blanks its page on a back. */
    @Test
    public void emptyCarouselAndACarouselLeft() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0); // the menu has opened Home, which would replace the carousel
        Bundle args = new Bundle();
        args.putString("title", "Archive");
        // onResult opens the section as a menu choice would, with the title passed in the bundle.
        main.onResult(1, "NATIVE_CAROUSEL_9", args);
        settle();
        // A carousel with no items leaves the strip with zero entries.
        assertEquals(0, ((AdapterView<?>) view(main, R.id.carousel_feed_pager)).getAdapter().getCount());

        openSection(main, "NATIVE_CAROUSEL_1");
        AdapterView<?> items = view(main, R.id.carousel_feed_pager);
        WebView webView = view(main, R.id.webView1);
        waitFor(() -> items.getAdapter().getCount() == 4);
        openSection(main, "NATIVE_APPS");
        // The broadcast is delivered synchronously after the user moved to Apps, so any receiver
        // has already run when the assertion checks that the web view was not blanked.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("backPressed"));
        assertNotEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }
}
