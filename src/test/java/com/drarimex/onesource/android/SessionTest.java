package com.drarimex.onesource.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.security.KeyManager;
import com.drarimex.onesource.android.util.GsonHelper;
import com.drarimex.onesource.android.util.SecurePrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class SessionTest extends PortalTest {

    @Before
    public void deviceOnline() throws Exception {
        // Every test here talks to the portal, so the device is put online before each one.
        online();
    }

    /** At launch the stored token signs in again; a stored token the server refuses shows "Account expired". */
    @Test
    public void savedSessionSignsInAtLaunch() throws Exception {
        login("bob@globex.example", "bob-pass", 0);
        settle();
        User.getInstance().reset(); // the process is gone, the stored session stays
        next(openLogin(), MainActivity.class);
        // These names come from the portal's answer to the stored token; the reset cleared them
        // from memory.
        assertEquals("Bob", User.getInstance().getFirstName());
        assertEquals("Globex", User.getInstance().getCompanyName());
        settle(); // the main screen's own calls are answered before the stored user changes

        // an account whose access ended since its last sign-in, stored as the app stores a signed-in user
        User expired = new User();
        expired.setEmail("expired@globex.example");
        expired.setId("202");
        expired.setPosition("Contractor");
        // The company URL ends in "/", because paths such as "api/logout" are appended straight to
        // it.
        expired.putCompanyUrl(server.getBaseUrl() + "globex/");
        expired.setToken("token-of-its-last-sign-in");
        // Saving it as the current user makes the next launch try this token.
        User.updateUser(expired);
        ConnectActivity login = openLogin();
        String text = alertText();
        assertTrue(text, text.startsWith("Account expired"));
        // The login box stays visible and no screen is started, so the user stays on the login
        // screen.
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Back in the foreground the token is checked again; once the server has ended the session, the user is out. */
    @Test
    public void foregroundRevalidatesToken() throws Exception {
        ActivityController<MainActivity> main = signIn("bob@globex.example", "bob-pass");
        settle(); // the main screen's own calls are answered before the session ends
        main.pause().stop();
        // The token is ended on the portal while the app is stopped; the 200 confirms the logout
        // went through.
        assertEquals(200, post(User.getInstance().getCompany() + "api/logout", "token=" + User.getInstance().getToken()).getResponseCode());
        // Coming back to the foreground is what triggers the token check.
        main.restart();
        ConnectActivity login = next(main.get(), ConnectActivity.class);
        assertTrue(alertText().startsWith("Account expired"));
        assertTrue(main.get().isFinishing());
        // The token copy is emptied to "", not removed.
        assertEquals("", SecurePrefs.getSecureObject("token_copy", String.class));
    }

    /** Two hours without use log out, unless the user's access list says Session-No-Timeout. */
    @Test
    public void twoHoursWithoutUseLogOut() {
        ActivityController<MainActivity> guest = signIn(null, null);
        // The limit is 120 minutes: 119 minutes (7,140,000 ms) keeps the session and 121 ends it.
        unused(guest, 119);
        assertFalse(guest.get().isFinishing());
        unused(guest, 121);
        assertTrue(guest.get().isFinishing());
        ConnectActivity login = next(guest.get(), ConnectActivity.class);
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
        assertNull(User.getInstance().getToken());
        // The token is cleared from the stored user too, not only from memory, so a relaunch
        // cannot sign the guest in again.
        assertNull(SecurePrefs.getSecureObject("user", User.class).getToken());

        ActivityController<MainActivity> bob = signIn("bob@globex.example", "bob-pass");
        // Three hours pass without a logout because this account's access list has
        // Session-No-Timeout.
        unused(bob, 180);
        assertFalse(bob.get().isFinishing());
    }

    /** Biometric login needs a first login; the login switch turns the launch prompt on, the Settings switch off. */
    @Test
    public void biometricLoginAfterFirstLogin() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The method is private, so it is run by reflection after the fingerprint feature is set.
        // Otherwise the app keeps what it found at start.
        Method check = MyApplication.class.getDeclaredMethod("checkBiometricSupport"); // as at the start of a device with a sensor
        check.setAccessible(true);
        check.invoke(app);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);

        ConnectActivity first = openLogin();
        SwitchCompat loginSwitch = view(first, R.id.faceTouch_switch);
        assertFalse(loginSwitch.isChecked());
        loginSwitch.performClick();
        view(first, R.id.biometric_login_iv).performClick();
        // The switch is on but nobody has logged in yet, so the biometric button only asks for one
        // normal login first.
        assertTrue(alertText().contains("log in once"));
        ShadowDialog.getLatestDialog().dismiss();
        typeLogin(first, "bob@globex.example", "bob-pass");
        next(first, MainActivity.class);

        settle();
        // Clears only memory; the stored session and the switch state remain, as after the process
        // ends.
        User.getInstance().reset();
        ConnectActivity relaunch = openLogin();
        assertTrue(((SwitchCompat) view(relaunch, R.id.faceTouch_switch)).isChecked());
        // Completes the prompt shown at launch as a successful fingerprint.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        MainActivity main = next(relaunch, MainActivity.class);
        assertEquals("Bob", User.getInstance().getFirstName());

        openSection(main, "NATIVE_SETTINGS");
        SwitchCompat settingsSwitch = view(main, R.id.settings_biometric_switch);
        assertTrue(settingsSwitch.isChecked());
        settingsSwitch.performClick();
        // Turning the Settings switch off is seen by the next login screen.
        assertFalse(((SwitchCompat) view(openLogin(), R.id.faceTouch_switch)).isChecked());
    }

    /** Logout from the drawer ends the session on the server and locally: the next launch stays on the login screen. */
    @Test
    public void logoutFromDrawer() throws Exception {
        MainActivity main = login("bob@globex.example", "bob-pass", 0);
        String company = User.getInstance().getCompany();
        String token = User.getInstance().getToken();
        openSection(main, "NATIVE_LOGOUT");
        assertTrue(alertText().contains("Are you sure you want to log out?"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectActivity login = next(main, ConnectActivity.class);
        assertEquals(View.VISIBLE, view(login, R.id.ll_login_box).getVisibility());
        assertNull(User.getInstance().getToken());
        // The server-side logout may land after the local one, so this polls until the old token
        // is refused with 401.
        waitFor(() -> {
            try {
                return post(company + "api/loginEmailToken", "email=bob%40globex.example&token=" + token).getResponseCode() == 401;
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        ConnectActivity relaunch = openLogin();
        assertNull(shadowOf(relaunch).peekNextStartedActivity());
        assertEquals(View.VISIBLE, view(relaunch, R.id.ll_login_box).getVisibility());
    }

    /** The token is kept AES-encrypted under the app's key, which survives a restart; secure values stay out of the plain prefs. */
    @Test
    public void tokenStoredEncryptedUnderAppKey() {
        login("bob@globex.example", "bob-pass", 0);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String token = User.getInstance().getToken();
        User stored = SecurePrefs.getSecureObject("user", User.class);
        // Serialised to JSON, the stored user does not show the token in plain, yet getToken still
        // returns it.
        assertFalse(GsonHelper.toJson(stored).contains(token));
        assertEquals(token, stored.getToken());
        // A key made again from the package name equals the one in memory, so the key survives a
        // restart.
        assertArrayEquals(app.secretKey.getEncoded(), KeyManager.create(app, app.getPackageName()).getOrCreateSecretKey().getEncoded());
        String plain = app.getSharedPreferences("OneSource", 0).getAll().toString();
        assertFalse(plain.contains(token));
        assertFalse(plain.contains("bob@globex.example"));
    }

    /** Signs in (guest when email is null) and returns the main screen's controller; the login screen is gone. */
    private static ActivityController<MainActivity> signIn(String email, String password) {
        ActivityController<ConnectActivity> login = Robolectric.buildActivity(ConnectActivity.class).setup();
        if (email == null) view(login.get(), R.id.guest_access).performClick();
        else typeLogin(login.get(), email, password);
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        // The login screen is destroyed so that only the main screen is live, as after a real
        // sign-in.
        login.pause().stop().destroy();
        return main;
    }

    /** The main screen leaves the foreground and comes back the given minutes later. */
    private static void unused(ActivityController<MainActivity> main, int minutes) {
        main.pause();
        // Backdates the last pause by minutes × 60,000 ms (120 minutes is 7,200,000 ms); the
        // resume then measures the gap from this value.
        SecurePrefs.saveObject("lastPause", System.currentTimeMillis() - minutes * 60000L);
        main.resume();
    }
}
