package com.drarimex.onesource.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Runs the app's own Application and activities under Robolectric against the stand-in portal server. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    static {
        // Retrofit hands its callbacks to the main thread only on a Dalvik VM, which Robolectric's JVM is not
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * A new server for every test, so no state carries over between tests.
     */
    protected PortalServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, which is why every URL is built from getBaseUrl().
        server = PortalServer.start(0);
        // commit() writes at once, so the app reads this URL when its first activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("OneSource", 0).edit()
                .putString("portal_url", server.getBaseUrl()).commit();
        // The user is a singleton that would otherwise keep the previous test's token.
        User.getInstance().reset();
    }

    @After
    public void stopServer() throws Exception {
        // Waits for calls in flight before stopping, so none fails against a stopped server or
        // lands in the next test.
        settle();
        server.stop();
    }

    /** Lets every call on its way get its answer and every posted step run, so none lands in a later step or test. */
    @SuppressWarnings("unchecked")
    protected static void settle() throws Exception {
        // Every Retrofit client the app has built, read from LoginClient's static map by
        // reflection.
        java.lang.reflect.Field cache = com.drarimex.onesource.android.restclient.LoginClient.class.getDeclaredField("retrofits");
        cache.setAccessible(true);
        for (retrofit2.Retrofit retrofit : ((java.util.Map<String, retrofit2.Retrofit>) cache.get(null)).values()) {
            // Assumes each client's call factory is an OkHttpClient.
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) retrofit.callFactory()).dispatcher();
            waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        }
        // Runs the callbacks posted by the last answers.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so one that is already true returns without
        // sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends View> T view(Activity activity, int id) {
        // A missing view fails here with an assertion rather than a later NullPointerException.
        T view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /** The latest dialog once it shows, as the user reads it: every text in it. */
    protected static String dialogText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Views that are not VISIBLE are skipped together with all of their children; each text
        // ends with a newline.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The activity the given one started next, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue, so a second call waits for the next start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static ConnectActivity openLogin() {
        return Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    /** Types the e-mail, lets the SSO probe answer, types the password and logs in (company index for a choice). */
    protected static void typeLogin(ConnectActivity login, String email, String password) {
        TextView emailField = view(login, R.id.login);
        emailField.setText(email);
        view(login, R.id.login_btn).performClick();
        View passwordBox = view(login, R.id.ll_passwd);
        // The password box appears only after the probe's answer.
        waitFor(() -> passwordBox.getVisibility() == View.VISIBLE);
        ((TextView) view(login, R.id.password)).setText(password);
        view(login, R.id.login_btn).performClick();
    }

    /** Logs in with a password from the login screen and returns the main screen it opens. */
    protected static MainActivity login(String email, String password, int company) {
        ConnectActivity login = openLogin();
        typeLogin(login, email, password);
        // Ends on either the main screen starting or a dialog that is not the loading one, such as
        // a company choice.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
        if (shadowOf(login).peekNextStartedActivity() == null) {
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // A message dialog with no list fails and shows its text.
            assertTrue(dialogText(), choice.getListView() != null);
            // company is the row index in the choice list.
            shadowOf(choice.getListView()).performItemClick(company);
        }
        return next(login, MainActivity.class);
    }

    /** The device is online: Robolectric never calls back the app's network callback (the process's first NetworkMonitor). */
    protected static void online() throws Exception {
        // Reads the static instance by reflection; there must already be one.
        java.lang.reflect.Field monitor = com.drarimex.onesource.android.biometric.NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        ((com.drarimex.onesource.android.biometric.NetworkMonitor) monitor.get(null)).onAvailable(null);
    }

    /** Taps the drawer item with this link, as the user does, and lets the section open. */
    protected static void openSection(MainActivity main, String link) {
        android.widget.ListView list = view(main, R.id.drawerList);
        // More than one row means the menu has come from the server.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Exact string match on the item's link; the first match is tapped.
            if (link.equals(((com.drarimex.onesource.android.model.NavigationItem) list.getAdapter().getItem(i)).getLinkUrl())) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no drawer item " + link);
    }

    /** Robolectric's WebView drops postUrl; with @Config(shadows = PostedWebView.class) it keeps the last post. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PostedWebView extends org.robolectric.shadows.ShadowWebView {
        public String url;
        public String body;

        @org.robolectric.annotation.Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The body is decoded with the platform's default charset.
            this.body = new String(postData);
        }

        public static PostedWebView of(android.webkit.WebView webView) {
            // Yields a PostedWebView only when the shadow is set in @Config.
            return org.robolectric.shadow.api.Shadow.extract(webView);
        }
    }

    /** Posts a form to the stand-in server as a browser or another client would (redirects not followed). */
    protected static java.net.HttpURLConnection post(String url, String form) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Redirects are not followed, so the caller can read the redirect response itself.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return c;
    }

    /** The text of the latest message dialog once it shows (not the loading dialog). */
    protected static String alertText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return dialogText();
    }

    /** Logs in online and returns the main screen once the drawer has opened Home in it. */
    protected static MainActivity home(String email, String password, int company) throws Exception {
        MainActivity main = login(email, password, company);
        online();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof com.drarimex.onesource.android.fragment.HomeFragment);
        return main;
    }

    /** The text of each row of a list as the user reads it (every row its adapter makes, icon glyphs left out), once it has the count. */
    protected static java.util.List<String> rows(android.widget.ListView list, int count) {
        waitFor(() -> list.getAdapter().getCount() == count);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            StringBuilder text = new StringBuilder();
            // A null convertView makes the adapter build a fresh row for each position.
            collectText(list.getAdapter().getView(i, null, list), text);
            // Strips glyphs in U+F000–U+F8FF, the range the icon font uses, then the trailing
            // newline.
            rows.add(text.toString().replaceAll("[\\uf000-\\uf8ff]", "").trim());
        }
        return rows;
    }

    /** A request for the url, as the WebView hands it to its client (for the page itself or one of its parts). */
    protected static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }
}
