/*
 * Robolectric tests that drive MainActivity's drawer sections against the shared test `server`,
 * checking the rows each list shows and what tapping a row opens: a web page posted with the
 * user's token, an outside PDF viewer, or another native section. tapRow and signedIn are also
 * used as helpers, and signedIn returns the activity controller so a test can pause and resume the
 * same screen. push and tap act out a push message: a broadcast reaches the app's receiver, the
 * notification it posts is read back, and its content intent is replayed into ConnectActivity.
 * Stored notifications live in the app database, so the last test empties that table before it
 * ends.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.db.DatabaseManager;
import com.drarimex.onesource.android.fragment.RoadmapFragment;
import com.drarimex.onesource.android.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Drawer sections: apps, documents, reports, and a push opened in the notifications screen. */
@Config(shadows = PortalTest.PostedWebView.class)
public class SectionsTest extends PortalTest {

    /** Taps a row of the section's list and returns the web view of the page it opens. */
    static WebView tapRow(MainActivity main, int row) {
        // The cast is needed so shadowOf picks the ListView shadow, whose performItemClick clicks
        // the adapter position `row` as a user tap would.
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(row);
        // The page's web view only exists once the tap's fragment change has run, so the view is
        // polled for instead of being read at once.
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        return main.findViewById(R.id.webView1);
    }

    /** Logs in with a one-company account and keeps the main screen's controller, to leave the app and come back. */
    static ActivityController<MainActivity> signedIn(String email, String password) throws Exception {
        ConnectActivity login = openLogin();
        typeLogin(login, email, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The intent the login screen started is handed to buildActivity, so MainActivity gets
        // exactly the extras login put in it; setup() then runs create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        online();
        // Callers start from the home fragment, so no test begins before the post-login screen has
        // replaced whatever the container held first.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof com.drarimex.onesource.android.fragment.HomeFragment);
        return main;
    }

    /**
     * This checks that a pause and resume made while the documents request is still out does not
     * make the list add its rows a second time.
     */
    @Test
    public void documentsLeftAndResumedBeforeTheyArriveShowOnce() throws Exception {
        ActivityController<MainActivity> main = signedIn("bob@globex.example", "bob-pass");
        main.get().navigateTo("NATIVE_DOCUMENTS"); // as the drawer does; the list is on its way
        // Running the queued transaction now attaches the documents fragment before its data
        // arrives, which is the moment the pause and resume must hit.
        main.get().getSupportFragmentManager().executePendingTransactions();
        main.pause().resume();
        ListView list = view(main.get(), R.id.newsfeed_list);
        assertEquals(Arrays.asList("Compliance", "Globex code of conduct", "", "Globex holidays"), rows(list, 4));
        settle();
        // The count is read again after the outstanding work has settled; a second load started by
        // the resume would make it 8 instead of 4.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void appsListOpensTheAppSignedIn() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_APPS");
        assertEquals(Arrays.asList("Acme Expenses", "Acme Travel", "Acme Helpdesk"), rows(view(main, R.id.newsfeed_list), 3));

        // Row 1 is the second app. The shadow records the POST, and the body ending in the token
        // shows that the app page is opened by posting the token as its last field.
        PostedWebView app = PostedWebView.of(tapRow(main, 1));
        assertEquals(server.getBaseUrl() + "acme/apps/travel", app.url);
        assertTrue(app.body, app.body.endsWith("&token=" + User.getInstance().getToken()));
    }

    @Test
    public void documentsByCategoryOpenInThePdfViewerWithTheToken() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_DOCUMENTS");
        assertEquals(Arrays.asList("HR", "Employee handbook", "Leave policy", "IT", "Security rules"),
                rows(view(main, R.id.newsfeed_list), 5));

        // Row 2 is "Leave policy": row 0 is the HR header and row 1 the handbook. A PDF does not
        // open in the web view but starts an outside activity, hence the wait for a started
        // intent.
        tapRow(main, 2);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The email's "@" is percent-encoded as %40 in the query, and the token comes after it.
        assertEquals(server.getBaseUrl() + "acme/SharedFiles/leave-policy.pdf?email=alice%40acme.example&token="
                + User.getInstance().getToken(), viewer.getDataString());
    }

    @Test
    public void aRowMadeForTheUntitledSectionShowsADocument() throws Exception {
        MainActivity main = home("bob@globex.example", "bob-pass", 0);
        openSection(main, "NATIVE_DOCUMENTS");
        ListView list = view(main, R.id.newsfeed_list);
        assertEquals(Arrays.asList("Compliance", "Globex code of conduct", "", "Globex holidays"), rows(list, 4));
        // The view built for row 2, the empty untitled header, is passed back as the convertView
        // for row 1, a document, so this checks that a recycled header view is made visible again
        // when it is reused for a document.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    @Test
    public void reportsOpenOneOrJumpToTheirNativeSection() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_REPORTS");
        // The list mixes headers (Sales, HR) with reports, and "Roadmaps" is a row that leads to a
        // native screen instead of a page.
        assertEquals(Arrays.asList("Sales", "Sales dashboard", "HR", "Headcount", "Roadmaps"),
                rows(view(main, R.id.newsfeed_list), 5));

        PostedWebView report = PostedWebView.of(tapRow(main, 3));
        assertEquals(server.getBaseUrl() + "acme/Reports/Headcount.aspx", report.url);
        assertTrue(report.body, report.body.endsWith("&token=" + User.getInstance().getToken()));

        // Back must take the report's web view away before the list can be clicked again, which is
        // why the test waits for it to be gone.
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.webView1) == null);
        // Row 4, "Roadmaps", replaces the container with RoadmapFragment instead of opening a web
        // page.
        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(4);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RoadmapFragment);
    }

    /** GCM hands a push for Acme Corp to the receiver as an ordered broadcast; the notification it shows. */
    private static Notification push(String title, String message, String type, String link) {
        Context app = RuntimeEnvironment.getApplication();
        // The RECEIVE action with the app's package as its category is the shape of a GCM
        // delivery. The extras carry the title, text, type, link and instance, and the null result
        // receiver means nothing reads the ordered result.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("message", message).putExtra("msgType", type)
                .putExtra("url", link).putExtra("instanceName", "Acme Corp"), null);
        waitFor(() -> true);
        // Only the first posted notification is returned, so each test sends a single push before
        // reading it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    /** The user taps the notification: the login screen it opens signs the saved session in and opens the main screen. */
    private static MainActivity tap(Notification shown) {
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent; starting
        // ConnectActivity with it acts out the user's tap.
        ConnectActivity tapped = Robolectric.buildActivity(ConnectActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        return next(tapped, MainActivity.class);
    }

    @Test
    public void pushIsStoredShownAndOpenedByTheNotificationsScreen() throws Exception {
        home("alice@acme.example", "alice-pass", 0);
        String link = server.getBaseUrl() + "acme/PushItemPage.aspx?id=7";
        Notification shown = push("Town hall", "Today at 10", "URL", link);

        // The push is written to the notification table before the user sees it, so the first
        // stored row already carries its title.
        assertEquals("Town hall", DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getHelper().getNotificationDao().queryForAll().get(0).getTitle());
        assertEquals("Town hall", shadowOf(shown).getContentTitle());

        // the user taps it: the saved session signs in again and the notifications screen opens its page
        MainActivity main = tap(shown);
        waitFor(() -> main.findViewById(R.id.webView1) != null);
        // The page is expected at the same address but with http turned into https.
        assertEquals(link.replace("http:", "https:"), shadowOf((WebView) view(main, R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void fileNotificationLeftBeforeItsCredentialsCome() throws Exception {
        home("alice@acme.example", "alice-pass", 0);
        String link = server.getBaseUrl() + "acme/SharedFiles/q1-results.pdf";
        // A FILE push is tapped straight away, so the notifications screen is still waiting for
        // the file's credentials when the next step runs.
        MainActivity main = tap(push("Q1 results", "Read the report", "FILE", link));
        settle(); // Home has replaced the notifications screen before the file's credentials came

        openSection(main, "NATIVE_NOTIFICATIONS"); // opened again, it opens the file
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Opened again, the section starts the viewer with the link upgraded to https and nothing
        // appended.
        assertEquals(link.replace("http:", "https:"), shadowOf(main).getNextStartedActivity().getDataString());
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getHelper().getNotificationDao().deleteBuilder().delete(); // the stored push is not the next test's
    }
}
