/*
 * Robolectric tests of the service catalog. Choosing a family fills the service strip and posts
 * that family's page, and tapping a service shows its detail. A family without services of its own
 * lists them all. The tests also check that credentials are form-encoded, that leaving early
 * causes no crash, and that the sign-in page is answered by posting the family page again.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.AdapterView;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.ui.carousel.ServiceCatAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = PortalTest.PostedWebView.class)
public class CatalogTest extends PortalTest {

    private static String services(AdapterView<?> list) {
        // Joins each title with a trailing ';', giving "New laptop;VPN access;", so one string
        // comparison checks both count and order.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((ServiceCatAdapter) list.getAdapter()).getService(i).getTitle()).append(';');
        }
        return titles.toString();
    }

    private static void tap(AdapterView<?> list, int pos) {
        // The position is passed as the item id as well.
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    @Test
    public void familyShowsItsServicesAndAServiceItsDetail() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        online();
        openSection(main, "NATIVE_SERVICECATALOG");
        AdapterView<?> families = view(main, R.id.carousel_bottom_pager);
        AdapterView<?> list = view(main, R.id.carousel_feed_pager);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("New laptop;VPN access;", services(list));
        WebView webView = view(main, R.id.webView1);
        PostedWebView web = PostedWebView.of(webView);
        // The page URL starts from the user's company address. The family's id is appended: 1001
        // for the first family and 1002 for the second.
        String page = User.getInstance().getCompany() + "/ServiceCatItem.aspx?id=";
        assertEquals(page + "1001", web.url);
        // The latest dialog is the loading dialog, which must be dismissed once the family's
        // services have arrived.
        assertFalse("Loading stays up", ShadowDialog.getLatestDialog().isShowing());

        tap(families, 1);
        waitFor(() -> services(list).equals("Meeting room;"));
        assertEquals(page + "1002", web.url);
        assertFalse("Loading stays up", ShadowDialog.getLatestDialog().isShowing());
        tap(list, 0);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // Tapping a service loads its detail as HTML into the same web view.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Book a room"));

        // a family without services of its own shows them all
        tap(families, 2);
        waitFor(() -> services(list).equals("New laptop;VPN access;Meeting room;"));
        assertFalse("Loading stays up", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPasswordWithFormCharactersIsPostedEncoded() throws Exception {
        MainActivity main = login("frank@acme.example", "fr&nk+1=50%", 0);
        online();
        openSection(main, "NATIVE_SERVICECATALOG");
        PostedWebView web = PostedWebView.of((WebView) view(main, R.id.webView1));
        waitFor(() -> web.body != null);
        // Each form character is percent-encoded (& as %26, + as %2B, = as %3D and % as %25), so
        // the posted password decodes back unchanged.
        assertEquals("email=frank%40acme.example&userPassword=fr%26nk%2B1%3D50%25&userLogin=frank%40acme.example", web.body);
    }

    @Test
    public void leavingBeforeTheFamiliesArriveIsNoCrash() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        synchronized (server) { // the stand-in portal (answering under this lock) answers once the user has left the section
            openSection(main, "NATIVE_SERVICECATALOG");
            openSection(main, "NATIVE_APPS");
        }
        // The test passes if settling the late replies throws nothing.
        settle();
    }

    @Test
    public void theSignInPageIsAnsweredByPostingTheFamilyPageAlone() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        online();
        openSection(main, "NATIVE_SERVICECATALOG");
        WebView webView = view(main, R.id.webView1);
        PostedWebView web = PostedWebView.of(webView);
        waitFor(() -> web.url != null);
        // The family page's URL is kept and web.url is cleared, so the next check sees only the
        // post made in answer to the sign-in page.
        String page = web.url;
        web.url = null;
        String auth = User.getInstance().getCompany() + "auth.aspx";
        // shouldOverrideUrlLoading returns true, so the WebView does not load the sign-in page
        // itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(auth, true)));
        assertEquals(page, web.url);
    }

}
