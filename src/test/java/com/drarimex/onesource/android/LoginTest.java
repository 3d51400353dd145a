package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginTest extends PortalTest {

    /**
     * Every test starts online; tests that need a failure stop the server themselves.
     */
    @Before
    public void deviceOnline() throws Exception {
        online();
    }

    @Test
    public void startOpensLoginScreen() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is read from the package manager, so the check follows the declared
        // launcher activity.
        String launcher = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0).activityInfo.name;
        assertEquals(ConnectActivity.class.getName(), launcher);
        // App start must have built the encrypted preferences, the key and the database session.
        assertNotNull(app.encryptedPrefs);
        assertNotNull(app.secretKey);
        assertNotNull(MyApplication.getDaoSession().getBookmarkDao());
        String screen = screenText(openLogin());
        assertTrue(screen, screen.contains("Log in") && screen.contains("Guest access"));
    }

    @Test
    public void passwordLoginWithCompanyChoiceOpensMain() {
        MainActivity main = login("alice@acme.example", "alice-pass", 1);
        assertEquals("Globex", User.getInstance().getCompanyName());
    }

    /** Each refused sign-in ends on the login screen with the dialog of its call site's code. */
    @Test
    public void signInErrorsShowTheirDialogs() {
        // A wrong password, an unknown account and an expired account all give "Not authorized";
        // an ended trial gives "Trial expired".
        assertTrue(loginError("alice@acme.example", "wrong").startsWith("Not authorized"));
        assertTrue(loginError("nobody@acme.example", "any").startsWith("Not authorized"));
        assertTrue(loginError("expired@globex.example", "expired-pass").startsWith("Not authorized"));
        assertTrue(loginError("trial@acme.example", "trial-pass").startsWith("Trial expired"));
        ConnectActivity login = openLogin();
        // With the server stopped, guest access must show "Not available" and leave the login box
        // in place.
        server.stop();
        view(login, R.id.guest_access).performClick();
        assertTrue(alertText().startsWith("Not available\nGuest access"));
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
    }

    /** The SSO probe sends an SSO account to the SAML page, whose redirect back signs in. */
    @Test
    public void ssoLoginThroughSamlPage() throws Exception {
        ConnectActivity login = openLogin();
        ((android.widget.TextView) view(login, R.id.login)).setText("carol@acme.example");
        view(login, R.id.login_btn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent samlIntent = shadowOf(login).getNextStartedActivity(); // taken, so that next() waits for the main screen
        assertEquals(WebViewActivity.class.getName(), samlIntent.getComponent().getClassName());
        // For an SSO account the password field stays hidden.
        assertEquals(View.GONE, view(login, R.id.ll_passwd).getVisibility());
        WebViewActivity sso = Robolectric.buildActivity(WebViewActivity.class, samlIntent).setup().get();
        WebView webView = view(sso, R.id.webView1);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.getBaseUrl() + "sso/SAMLAuthRequestInit?"));

        // the user signs in on the identity provider's form; the page redirects back with the account
        Uri saml = Uri.parse(page);
        // Posts the form as the user would, with the callback URL as RelayState; it is encoded
        // because it is a URL inside a form field.
        HttpURLConnection idp = post(saml.getQueryParameter("remoteEndPointUrl"), "email=carol%40acme.example&password=carol-sso&RelayState="
                + URLEncoder.encode(saml.getQueryParameter("localCallBackUrl"), StandardCharsets.UTF_8));
        // The provider answers with a redirect whose Location is the callback.
        assertEquals(302, idp.getResponseCode());
        String back = idp.getHeaderField("Location");
        // The web view client must take the callback over (true) rather than load it, which ends
        // the SSO screen with result code 1.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(back, true)));
        assertEquals(1, shadowOf(sso).getResultCode());
        // The result is delivered by hand, with the intent that started the SSO screen as the
        // request.
        shadowOf(login).receiveResult(samlIntent, 1, shadowOf(sso).getResultIntent());

        next(login, MainActivity.class);
        assertEquals("Acme Corp", User.getInstance().getCompanyName());
        assertEquals("Carol", User.getInstance().getFirstName());
    }

    @Test
    public void forgotPasswordBySsoOrReset() {
        ConnectActivity login = openLogin();
        ((android.widget.TextView) view(login, R.id.login)).setText("carol@acme.example");
        view(login, R.id.forgot_password_details).performClick();
        // Carol's account uses SSO, so she gets a hint to use it and no reset mail.
        assertTrue(alertText().contains("single sign-on"));
        ShadowDialog.getLatestDialog().dismiss();
        ((android.widget.TextView) view(login, R.id.login)).setText("bob@globex.example");
        view(login, R.id.forgot_password_details).performClick();
        assertTrue(alertText().contains("Please check your inbox"));
        // The reset request goes out after the dialog shows; the test waits for it to reach the
        // server.
        waitFor(() -> server.getPasswordResets().size() == 1);
        assertEquals("bob@globex.example", server.getPasswordResets().get(0).get("email").getAsString());
    }

    @Test
    public void guestAccessOpensDemoCompany() {
        ConnectActivity login = openLogin();
        view(login, R.id.guest_access).performClick();
        MainActivity main = next(login, MainActivity.class);
        assertEquals("Demo Corp", User.getInstance().getCompanyName());
        // The guest company URL is the base URL plus "guest/".
        assertEquals(server.getBaseUrl() + "guest/", User.getInstance().getCompany());
        assertTrue(screenText(main).contains("OneSource demo"));
    }

    /** A failed SSO probe falls back to the password field and takes the loading dialog away. */
    @Test
    public void failedSsoProbeClosesTheLoadingDialog() {
        ConnectActivity login = openLogin();
        // The server is stopped before the probe, so the probe fails.
        server.stop();
        ((android.widget.TextView) view(login, R.id.login)).setText("bob@globex.example");
        view(login, R.id.login_btn).performClick();
        View passwordBox = view(login, R.id.ll_passwd);
        waitFor(() -> passwordBox.getVisibility() == View.VISIBLE);
        // The latest dialog, the loading one, must no longer show.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An SSO account whose instance the portal does not know ends on the login screen with a dialog. */
    @Test
    public void ssoAccountOfAnUnknownInstanceEndsOnTheLoginScreen() {
        ConnectActivity login = openLogin();
        ((android.widget.TextView) view(login, R.id.login)).setText("carol@acme.example");
        view(login, R.id.login_btn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Hands back an SSO result whose instance URL the portal does not serve.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), 1, new Intent()
                .putExtra("email", "carol@acme.example").putExtra("token", "t-1").putExtra("url", "https://intranet.initech.example/"));
        // An alert must show; its text is not checked, only that the login box is back.
        alertText();
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
    }

    /** A notification of the user's other company, tapped with a saved session, signs in there before the main screen opens. */
    @Test
    public void notificationOfTheOtherCompanySignsInThere() throws Exception {
        login("alice@acme.example", "alice-pass", 0);
        settle();
        // Clears the in-memory user so only the saved session is left to sign in with.
        User.getInstance().reset();
        Notification notif = new Notification();
        notif.setTitle("Town hall");
        notif.setCategory("FLASH");
        ConnectActivity tapped = Robolectric.buildActivity(ConnectActivity.class, new Intent().putExtra("fromNotif", true)
                .putExtra("instanceName", "Globex").putExtra("notif", notif)).setup().get();
        waitFor(() -> shadowOf(tapped).peekNextStartedActivity() != null);
        // The screen opened from the tap must carry fromNotif on.
        assertTrue(shadowOf(tapped).getNextStartedActivity().getBooleanExtra("fromNotif", false));
        settle();
        // After settling, no second screen has started.
        assertNull(shadowOf(tapped).getNextStartedActivity());
        assertEquals("Globex", User.getInstance().getCompanyName());
        assertEquals(server.getBaseUrl() + "globex/", User.getInstance().getCompany());
    }

    /**
     * Types the credentials, reads the refusal, dismisses it and checks the login box is back
     * before returning the text.
     */
    private String loginError(String email, String password) {
        ConnectActivity login = openLogin();
        typeLogin(login, email, password);
        String text = alertText();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
        return text;
    }

}
