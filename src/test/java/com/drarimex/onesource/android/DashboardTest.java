/*
 * Checks the dashboard section. Its page loads in a web view by a POST, read back through
 * PostedWebView: the URL names the module tab, and the form body carries the user's email and
 * password. The toolbar star adds or removes a bookmark for the dashboard, also when it is
 * reopened from the Bookmarks section.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.fragment.DashboardFragment;
import com.drarimex.onesource.android.model.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@Config(shadows = PortalTest.PostedWebView.class)
public class DashboardTest extends PortalTest {

    @Test
    public void moduleTabsPostTheirPageAndTheStarBookmarksTheDashboard() throws Exception {
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        online();
        openSection(main, "NATIVE_TDASHBOARD");
        // Module tabs change only the name parameter: the first shown is hot, and the holder
        // tagged 3 switches to transformation.
        String page = User.getInstance().getCompany() + "/ExecutiveDashBoard.aspx?name=";
        PostedWebView web = PostedWebView.of((WebView) view(main, R.id.webView1));
        assertEquals(page + "hot&lng=EN", web.url);
        // The body is form-encoded, so the @ in each address becomes %40.
        assertEquals("email=alice%40acme.example&userPassword=alice-pass&userLogin=alice%40acme.example", web.body);
        View menu = view(main, R.id.bottom_menu);
        menu.findViewWithTag("bot_layout_holder_3").performClick();
        assertEquals(page + "transformation&lng=EN", web.url);

        BookmarkDao bookmarks = MyApplication.getDaoSession().getBookmarkDao();
        shadowOf(main).clickMenuItem(R.id.action_star);
        shadowOf(main).clickMenuItem(R.id.action_star);
        // Two clicks add and then remove the bookmark, leaving none; the third leaves one stored
        // under the Apps category.
        assertEquals(0, bookmarks.count());
        shadowOf(main).clickMenuItem(R.id.action_star);
        List<Bookmark> stored = bookmarks.loadAll();
        assertEquals("Executive dashboard|Apps", stored.get(0).getTitle() + "|" + stored.get(0).getCategory());

        // reopened from the Bookmarks screen, the dashboard shows as starred and un-stars
        openSection(main, "NATIVE_BOOKMARKS");
        ListView list = view(main, R.id.newsfeed_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(screenText(main), screenText(main).contains("Executive dashboard"));
        shadowOf(list).performItemClick(0);
        // The item click replaces the fragment through a transaction that runs only once the main
        // looper is idled.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
        // Reopened from its bookmark, the dashboard knows it is starred, so one click removes the
        // bookmark.
        shadowOf(main).clickMenuItem(R.id.action_star);
        assertEquals(0, bookmarks.count());
    }

    @Test
    public void aPasswordWithFormCharactersIsPostedEncoded() throws Exception {
        MainActivity main = login("frank@acme.example", "fr&nk+1=50%", 0);
        online();
        openSection(main, "NATIVE_TDASHBOARD");
        // Each &, +, = and % of the password is percent-encoded as %26, %2B, %3D and %25, so it
        // cannot be read as a form separator.
        assertEquals("email=frank%40acme.example&userPassword=fr%26nk%2B1%3D50%25&userLogin=frank%40acme.example",
                PostedWebView.of((WebView) view(main, R.id.webView1)).body);
    }
}
