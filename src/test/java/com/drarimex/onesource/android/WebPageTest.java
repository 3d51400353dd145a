/*
 * Robolectric tests of web content: pages in MainActivity's container, the featured-links browser
 * TabFeaturedActivity, ComplementaryWebViewActivity, and the files these pages hand to outside
 * viewers. They check which address each page or file gets and which credentials it carries, for
 * the company portal, the intranet and other hosts. They also check which host an HTTP login
 * challenge is answered for, that the star keeps or removes a bookmark in the app's database, and
 * that a page is set up again after a rotation. PostedWebView, installed for the class, exposes
 * the address and body of a page that was posted, and TouchedWebView adds a record of the touches
 * the web view received. The robolectric.createActivityContexts property is set only while a
 * browser activity is being built.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.activity.ComplementaryWebViewActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.TabFeaturedActivity;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.fragment.TabFeaturedFragment;
import com.drarimex.onesource.android.model.Document;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.model.User;
import com.thefinestartist.ytpa.YouTubePlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 29-31: web pages in the app, the featured-links browser, documents opened from pages. */
@Config(shadows = PortalTest.PostedWebView.class)
public class WebPageTest extends PortalTest {

    private static WebView page(MainActivity main) {
        // Reads the web view from whichever fragment holds the container; requireView throws if
        // that fragment has no view.
        return main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.webView1);
    }

    private static Menu toolbarMenu(MainActivity main) {
        return ((Toolbar) view(main, R.id.home_toolbar)).getMenu();
    }

    private static int starIcon(Menu menu) {
        // getCreatedFromResId gives the drawable resource the star icon was loaded from, which the
        // tests compare with R.drawable.ic_star.
        return shadowOf(menu.findItem(R.id.action_star).getIcon()).getCreatedFromResId();
    }

    private static List<Bookmark> bookmarks() {
        return MyApplication.getDaoSession().getBookmarkDao().loadAll();
    }

    /** The user taps the document with this title in the Documents list. */
    private static void openDocument(MainActivity main, String title) {
        // The list is looked up in the current container fragment, so the Documents section must
        // already be open.
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.newsfeed_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row whose Document title matches is clicked, and the cast assumes every adapter
            // item is a Document.
            if (title.equals(((Document) list.getAdapter().getItem(i)).getTitle())) shadowOf(list).performItemClick(i);
        }
        waitFor(() -> true);
    }

    @Test
    public void helpPageSignsInAndDocumentStarKeepsItsBookmark() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_HELP");
        PostedWebView help = PostedWebView.of(page(main));
        // The help page is posted, not loaded: its address is under the company's portal and its
        // body ends with the token.
        assertTrue(help.url, help.url.startsWith(User.getInstance().getCompany()) && help.url.endsWith("/MobileHelp.aspx"));
        assertTrue(help.body, help.body.endsWith("&token=" + User.getInstance().getToken()));

        openSection(main, "NATIVE_DOCUMENTS");
        openDocument(main, "Security rules");
        // A document held outside the portal is loaded in the page's web view as its plain
        // address.
        assertEquals("https://sharepoint.acme.example/sites/it/security-rules.docx", shadowOf(page(main)).getLastLoadedUrl());
        // The star is triggered through the toolbar menu, and the bookmark it saves is filed under
        // the "Documents" category.
        toolbarMenu(main).performIdentifierAction(R.id.action_star, 0);
        assertEquals("Documents", bookmarks().get(0).getCategory());

        main.onBackPressed(); // a later visit of the same document shows the star and takes the bookmark away
        waitFor(() -> true);
        openDocument(main, "Security rules");
        // On the second visit the star is drawn filled, so the app found the stored bookmark for
        // that address.
        assertEquals(R.drawable.ic_star, starIcon(toolbarMenu(main)));
        toolbarMenu(main).performIdentifierAction(R.id.action_star, 0);
        // Tapping the filled star deletes the bookmark, which leaves the table empty.
        assertEquals(0, bookmarks().size());
    }

    @Test
    public void featuredLinksBrowserShowsTabsBookmarksAndHandsOverPdfAndVideo() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        RecyclerView grid = view(main, R.id.rv_featured_links);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        // A RecyclerView that has never been laid out binds no holders, so
        // findViewHolderForAdapterPosition would give null; laying it out at 1000x2000 binds the
        // first items.
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Learning"
        // The property is on only while the browser is built and is cleared right after, so later
        // activities are built the default way.
        System.setProperty("robolectric.createActivityContexts", "true"); // the browser centres its tab on the display
        TabFeaturedActivity browser = next(main, TabFeaturedActivity.class);
        System.clearProperty("robolectric.createActivityContexts");
        LinearLayout tabs = view(browser, R.id.ll_carousel_container);
        // The browser shows three tabs for the "Learning" link's group.
        waitFor(() -> tabs.getChildCount() == 3);
        assertEquals(View.VISIBLE, view(browser, R.id.hsv_carousel).getVisibility());
        assertTrue(screenText(browser), screenText(browser).contains("Canteen menu"));
        WebView web = view(browser, R.id.webView1);
        assertEquals(server.getBaseUrl() + "acme/learnsite/Home.aspx", PostedWebView.of(web).url);
        tabs.getChildAt(2).performClick();
        assertTrue(PostedWebView.of(web).url, PostedWebView.of(web).url.endsWith("/Canteen.aspx"));
        // The outside site's session cookie is set by hand and onPageFinished is called directly,
        // because Robolectric's web view runs no page that could do it.
        String site = "https://online.learnsite.example/course"; // the learning site's session, kept for later links to that site
        web.loadUrl(site);
        CookieManager.getInstance().setCookie(site, "MRHSession=s1");
        shadowOf(web).getWebViewClient().onPageFinished(web, site);
        tabs.getChildAt(1).performClick(); // the portal's own page does not get it
        // String.valueOf turns a null cookie into "null", so the check does not throw when the
        // portal's address has no cookie at all.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(server.getBaseUrl() + "acme/learnsite/Home.aspx")).contains("MRHSession"));

        shadowOf(browser).clickMenuItem(R.id.action_star);
        assertEquals("Learning", bookmarks().get(0).getTitle());
        tabs.getChildAt(2).performClick(); // another tab and back: the star stays
        tabs.getChildAt(1).performClick();
        assertEquals(R.drawable.ic_star, starIcon(shadowOf(browser).getOptionsMenu()));
        // Clearing the DAO session's cached entities makes the next bookmark lookup read the
        // database, as after a restart.
        MyApplication.getDaoSession().clear(); // the app starts again: the browser still shows the star
        browser.finish();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        System.setProperty("robolectric.createActivityContexts", "true");
        TabFeaturedActivity again = next(main, TabFeaturedActivity.class);
        System.clearProperty("robolectric.createActivityContexts");
        waitFor(() -> ((LinearLayout) view(again, R.id.ll_carousel_container)).getChildCount() == 3);
        // The reopened browser draws the filled star from the stored bookmark.
        assertEquals(R.drawable.ic_star, starIcon(shadowOf(again).getOptionsMenu()));

        // the page's script hands a video and a PDF to the app
        TabFeaturedFragment bridge = (TabFeaturedFragment) shadowOf((WebView) view(again, R.id.webView1)).getJavascriptInterface("Native");
        bridge.playYoutubeUrl("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The video id is taken from the watch address's v parameter and passed to the player
        // activity.
        assertEquals("dQw4w9WgXcQ", shadowOf(again).getNextStartedActivity().getStringExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID));
        bridge.openPdf("/SharedFiles/menu.pdf");
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(again).getNextStartedActivity();
        // The relative path the script passes is joined to the company's address, and the intent
        // is typed as a PDF.
        assertEquals(User.getInstance().getCompany() + "/SharedFiles/menu.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void documentsOpenWithTheViewer() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_DOCUMENTS");
        openDocument(main, "Employee handbook"); // a portal PDF goes to the viewer with the token, once
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(server.getBaseUrl() + "acme/SharedFiles/handbook.pdf?email=alice%40acme.example&token=" + User.getInstance().getToken(),
                shadowOf(main).getNextStartedActivity().getDataString());
        // A portal PDF goes only to the viewer, so the page's web view never loads an address.
        assertNull(shadowOf(page(main)).getLastLoadedUrl());

        openSection(main, server.getBaseUrl() + "acme/Intranet.aspx");
        WebView intranet = page(main);
        String policies = server.getBaseUrl() + "acme/Policies.aspx?nativeOpen=1";
        // Returning true means the app handles the nativeOpen=1 link itself and opens it in
        // ComplementaryWebViewActivity instead of the same web view.
        assertTrue(shadowOf(intranet).getWebViewClient().shouldOverrideUrlLoading(intranet, request(policies, true)));
        ComplementaryWebViewActivity details = next(main, ComplementaryWebViewActivity.class);
        WebView web = view(details, R.id.webView1);
        assertEquals(policies, shadowOf(web).getLastLoadedUrl());

        String doc = "https://sharepoint.acme.example/sites/it/security-rules.docx";
        // A download of a Word file becomes an ACTION_VIEW intent typed with the download's MIME
        // type, and a loading toast is shown.
        shadowOf(web).getDownloadListener().onDownloadStart(doc, "", "attachment", "application/msword", 1000);
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(doc, viewer.getDataString());
        assertEquals("application/msword", viewer.getType());
        assertEquals(details.getString(R.string.document_loading), ShadowToast.getTextOfLatestToast());
    }

    /** Rules of the page address: a feed page goes through tokenAuth, a portal file carries the credentials. */
    @Test
    public void pageAddressesCarryTheToken() throws Exception {
        online();
        MainActivity main = login("bob@globex.example", "bob-pass", 0);
        User user = User.getInstance();
        SmallNews news = new SmallNews("Lab open day", "2025-03-04 10:00:00");
        news.setId(62L);
        Bundle args = new Bundle(); // as the news feed opens an item whose content is on the portal
        args.putLong("idToGetContentFrom", 62L);
        args.putInt("type", 6);
        args.putString("title", news.getTitle());
        args.putString("sectionName", "News Feeds");
        args.putSerializable("news", news);
        // onResult is called with the same values the news feed uses when it opens an item, here
        // item 62.
        main.onResult(2, "webview", args);
        waitFor(() -> true);
        Uri auth = Uri.parse(shadowOf(page(main)).getLastLoadedUrl());
        // Feed content is not loaded directly: the page goes to tokenAuth.aspx under the company's
        // address, which carries the token and the feed page's address as query parameters.
        assertTrue(auth.toString(), auth.getPath().endsWith("/tokenAuth.aspx") && auth.toString().startsWith(user.getCompany()));
        assertEquals(user.getToken(), auth.getQueryParameter("token"));
        assertTrue(auth.getQueryParameter("url"), auth.getQueryParameter("url").startsWith(user.getCompany())
                && auth.getQueryParameter("url").endsWith("/FeedPage.aspx?id=62"));

        args = new Bundle();
        args.putString("link", user.getCompany() + "SharedFiles/plan.xlsx?v=2");
        args.putString("title", "Plan");
        main.onResult(2, "webview", args);
        waitFor(() -> true);
        // The link already has a query (?v=2), so the credentials are added with "&": the email
        // and login are encoded, the password is added as typed, and the token comes last.
        assertEquals(user.getCompany() + "SharedFiles/plan.xlsx?v=2&email=bob%40globex.example&userPassword=bob-pass"
                + "&userLogin=bob%40globex.example&token=" + user.getToken(), shadowOf(page(main)).getLastLoadedUrl());
        String file = shadowOf(page(main)).getLastLoadedUrl(); // the page hands the file to the download, which adds its own credentials
        shadowOf(page(main)).getDownloadListener().onDownloadStart(file, "", "attachment", "application/vnd.ms-excel", 1000);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The download adds its own email and token to the address again, after everything the
        // page address already carried.
        assertEquals(file + "&email=bob%40globex.example&token=" + user.getToken(), shadowOf(main).getNextStartedActivity().getDataString());

        args = new Bundle(); // a page of the intranet portal, which takes the token in its query
        args.putString("link", "https://s20-portal.intranet.example/Team.aspx?id=4");
        main.onResult(2, "webview", args);
        waitFor(() -> true);
        // An intranet portal page gets only the token appended to its existing query.
        assertEquals("https://s20-portal.intranet.example/Team.aspx?id=4&token=" + user.getToken(), shadowOf(page(main)).getLastLoadedUrl());
    }

    /** The phone turns on a web page: the page keeps its fragment, gets a new view, and that is set up again (script, links, downloads). */
    @Test
    public void webPageIsSetUpAgainWhenThePhoneTurns() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_HELP");
        Fragment help = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The "+land" qualifier adds landscape to the current configuration, and recreate builds a
        // new activity with new views.
        RuntimeEnvironment.setQualifiers("+land");
        main.recreate();
        waitFor(() -> true);
        // The fragment reference from before the rotation is used again, so this only finds the
        // new web view if the same fragment instance is kept.
        WebView page = help.requireView().findViewById(R.id.webView1);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(page).getDownloadListener());
    }

    /** A page or file of another host gets none of the user's credentials, even with the company's address in its link. */
    @Test
    public void otherHostsGetNoCredentials() throws Exception {
        online();
        MainActivity main = login("bob@globex.example", "bob-pass", 0);
        // The other host's link carries the company's address in its query, so this checks that
        // the app goes by the link's host and not by whether the address appears in the text.
        String partner = "https://partner.example/Login.aspx?back=" + User.getInstance().getCompany();
        Bundle args = new Bundle();
        args.putString("link", partner);
        args.putString("title", "Partner");
        main.onResult(2, "webview", args);
        waitFor(() -> true);
        // A null posted address means the page was not posted with credentials; it is loaded as
        // given.
        assertNull(PostedWebView.of(page(main)).url);
        assertEquals(partner, shadowOf(page(main)).getLastLoadedUrl());
        String file = "https://files.partner.example/report.pdf";
        shadowOf(page(main)).getDownloadListener().onDownloadStart(file, "", "attachment", "application/pdf", 1000);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The other host's file is handed to the viewer exactly as given, with nothing appended.
        assertEquals(file, shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** An HTTP auth challenge gets the service login only when the host that asks is the service's, else it is cancelled. */
    @Test
    public void authChallengesGetTheServiceLoginOnlyForItsHost() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_DOCUMENTS");
        openDocument(main, "Security rules"); // a page of the service itself
        // Even on a page of the service itself, a challenge from an unrelated host is cancelled.
        assertEquals("cancelled", challenge(page(main), "cdn.partner.example"));
        Bundle args = new Bundle(); // a page opened by its id
        args.putLong("idToGetContentFrom", 61L);
        args.putString("title", "New headquarters opening");
        main.onResult(2, "webview", args);
        waitFor(() -> true);
        // A page opened by id, when the service host challenges it, is answered with the
        // configured service login as "user:password".
        assertEquals("ACME\\svc_onesource:sp-acme-secret", challenge(page(main), "sharepoint.acme.example"));

        TabFeaturedActivity browser = browser(server.getBaseUrl() + "acme/learnsite/Home.aspx", 1);
        // The browser's web view client follows the same host rule as the pages in the main
        // screen.
        assertEquals("ACME\\svc_onesource:sp-acme-secret", challenge(view(browser, R.id.webView1), "sharepoint.acme.example"));
        assertEquals("cancelled", challenge(view(browser, R.id.webView1), "cdn.partner.example"));
    }

    /** The browser opened on a portal file: an office file carries the credentials, encoded; a PDF only goes to the viewer. */
    @Test
    public void browserOpensAFileLink() throws Exception {
        online();
        login("alice@acme.example", "alice-pass", 0);
        String company = User.getInstance().getCompany();
        WebView sheet = view(browser(company + "SharedFiles/plan.xlsx", 2), R.id.webView1);
        assertEquals(company + "SharedFiles/plan.xlsx?email=alice%40acme.example&userPassword=alice-pass&userLogin=alice%40acme.example&token="
                + User.getInstance().getToken(), shadowOf(sheet).getLastLoadedUrl());
        TabFeaturedActivity pdf = browser(company + "SharedFiles/menu.pdf", 2);
        waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null);
        assertEquals(company + "SharedFiles/menu.pdf", shadowOf(pdf).getNextStartedActivity().getDataString());
        // A PDF in the browser starts the viewer with its bare address, and the web view loads
        // nothing.
        assertNull(shadowOf((WebView) view(pdf, R.id.webView1)).getLastLoadedUrl());
    }

    /** The browser opened at a position the list no longer has: it shows the list; a star tapped before any link shows does nothing. */
    @Test
    public void browserAtAPositionTheListNoLongerHas() throws Exception {
        online();
        login("alice@acme.example", "alice-pass", 0);
        // Position 3 is past the three links the list has, so the browser falls back to showing
        // the list.
        TabFeaturedActivity browser = browser(server.getBaseUrl() + "acme/Old.aspx", 3);
        // The star is tapped before any link is shown, and no bookmark is saved.
        shadowOf(browser).clickMenuItem(R.id.action_star);
        waitFor(() -> ((LinearLayout) view(browser, R.id.ll_carousel_container)).getChildCount() == 3);
        assertEquals(0, bookmarks().size());
        WebView web = view(browser, R.id.webView1); // an image of the page that fails leaves the page
        shadowOf(web).getWebViewClient().onReceivedError(web, request(server.getBaseUrl() + "acme/logo.png", false), null);
        // An error on a request for the page's image, and not for the page itself, does not
        // replace the page with a blank one.
        assertNotEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    /** The featured-links browser as the home screen opens it for the link at pos. */
    private static TabFeaturedActivity browser(String link, int pos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabFeaturedActivity.class).putExtra("title", "Link")
                .putExtra("link", link).putExtra("pos", pos).putExtra("sectionName", "Featured Links").putExtra("bookmarkable", true);
        System.setProperty("robolectric.createActivityContexts", "true");
        TabFeaturedActivity browser = Robolectric.buildActivity(TabFeaturedActivity.class, intent).setup().get();
        System.clearProperty("robolectric.createActivityContexts");
        return browser;
    }

    /** What the page's client answers when this host asks for a login: "user:password" or "cancelled". */
    private static String challenge(WebView web, String host) {
        // A one-element array lets the anonymous handler write the answer, since it can only
        // capture effectively final locals.
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String user, String password) { answer[0] = user + ":" + password; }
            public void cancel() { answer[0] = "cancelled"; }
        };
        // The realm passed is "portal"; the wait below allows for the client answering later than
        // this call.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "portal");
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A zip archive downloaded from a page is offered to the apps for archives. */
    @Test
    public void archiveDownloadOpensAsAnArchive() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, server.getBaseUrl() + "acme/Intranet.aspx");
        WebView intranet = page(main);
        assertTrue(shadowOf(intranet).getWebViewClient().shouldOverrideUrlLoading(intranet, request(server.getBaseUrl() + "acme/Policies.aspx?nativeOpen=1", true)));
        ComplementaryWebViewActivity details = next(main, ComplementaryWebViewActivity.class);
        String zip = "https://sharepoint.acme.example/sites/it/vpn-setup.zip";
        // A download of a zip archive is handed on with its type unchanged.
        shadowOf((WebView) view(details, R.id.webView1)).getDownloadListener().onDownloadStart(zip, "", "attachment", "application/zip", 1000);
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(zip, viewer.getDataString());
        assertEquals("application/zip", viewer.getType());
    }

    /** Keeps the actions of the touches the web view itself is handed. */
    @org.robolectric.annotation.Implements(WebView.class)
    public static class TouchedWebView extends PortalTest.PostedWebView {
        /**
         * Holds getActionMasked values in arrival order, one entry per touch the web view itself
         * handled.
         */
        final List<Integer> touches = new java.util.ArrayList<>();

        /**
         * Replaces WebView.onTouchEvent for this shadow; returning true consumes each event, so
         * the gesture keeps being delivered to the web view.
         */
        @org.robolectric.annotation.Implementation(methodName = "onTouchEvent")
        protected boolean touched(MotionEvent event) {
            // The masked action drops the pointer-index bits, so a second finger's POINTER_DOWN is
            // stored as plain ACTION_POINTER_DOWN.
            touches.add(event.getActionMasked());
            return true;
        }
    }

    /** A pinch on a page: the second finger's touch and lift reach the web view, which zooms with them. */
    @Test
    @Config(shadows = TouchedWebView.class)
    public void pinchOnAPageReachesTheWebView() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_HELP");
        WebView help = page(main);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        at[1].x = 200;
        // ACTION_POINTER_INDEX_SHIFT is 8, so this gives 0x100: pointer index 1 placed in the
        // action's index bits, meaning the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The pointer-count overload is given two pointers, the second at x=200. The arguments
        // after the coordinates are metaState 0, buttonState 0, precisions 1 and 1, and deviceId,
        // edgeFlags, source and flags all 0.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_POINTER_UP | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 0, 0));
        // The cast works because this test's Config installs TouchedWebView as the web view's
        // shadow; all four actions must arrive in order.
        assertEquals(java.util.Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_UP), ((TouchedWebView) PostedWebView.of(help)).touches);
    }
}
