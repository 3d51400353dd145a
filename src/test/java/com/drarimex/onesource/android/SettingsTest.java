/*
 * Settings tests against the test server. They cover editing the profile, uploading a photo from
 * the gallery or the camera, switching notification channels, sending a test push, and opening the
 * password and privacy pages. Each test enters through openSettings, which goes online, logs in,
 * opens the Settings section and waits with settled() until its loading dialog is gone. After each
 * request the tests read the server's stored user, photo or pushes instead of only the screen.
 * FileProvider keeps a static cache of its folders, so the camera test clears it by reflection
 * both before and after it runs.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.ImagePicker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 34-37: profile, photo, notification channels, test push, password and privacy pages in Settings. */
public class SettingsTest extends PortalTest {

    private static MainActivity openSettings(String email, String password) throws Exception {
        online();
        MainActivity main = login(email, password, 0);
        openSection(main, "NATIVE_SETTINGS");
        // Settings loads the profile with a loading dialog on screen; waiting here keeps the first
        // field reads from seeing an empty form.
        settled();
        return main;
    }

    /** Waits until the loading dialog of a request is gone. */
    private static void settled() {
        // The wait also ends when the latest dialog is not a ProgressDialog, so it does not block
        // after a request that showed no loading dialog or after a later alert.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static TextView field(MainActivity main, int id) {
        // Narrows the generic view lookup to TextView, so callers can call getText and setText
        // directly.
        return view(main, id);
    }

    @Test
    public void editedProfileIsStoredAndShownOnALaterRead() throws Exception {
        MainActivity main = openSettings("alice@acme.example", "alice-pass");
        assertEquals("Project Manager", field(main, R.id.tv_settings_position).getText().toString());
        assertEquals("612345678", field(main, R.id.tv_settings_phone).getText().toString().trim());
        // The profile fields start read-only.
        assertFalse(field(main, R.id.tv_settings_position).isEnabled());

        // The edit control toggles: the first click enables the fields, and the second one saves
        // them and disables them again.
        field(main, R.id.itv_edit).performClick();
        assertTrue(field(main, R.id.tv_settings_position).isEnabled());
        field(main, R.id.tv_settings_position).setText("Programme Director");
        field(main, R.id.tv_settings_phone).setText("699999999");
        field(main, R.id.itv_edit).performClick();
        assertFalse(field(main, R.id.tv_settings_position).isEnabled());
        settled();
        JsonObject stored = server.getUser("alice@acme.example");
        assertEquals("Programme Director", stored.get("Position").getAsString());
        // Nine digits were typed, and the server stores them with a +33 prefix, so the app adds
        // the country code before it sends them.
        assertEquals("+33699999999", stored.get("Phone").getAsString());
        // The first name was not touched but is still present after the save.
        assertEquals("Alice", stored.get("firstName").getAsString());

        // Going Home and back makes Settings load the profile again, so the values below come from
        // a fresh read and not from the old screen.
        openSection(main, "NATIVE_HOME");
        openSection(main, "NATIVE_SETTINGS");
        settled();
        assertEquals("Programme Director", field(main, R.id.tv_settings_position).getText().toString());
        // The phone comes back without the prefix; spaces are stripped because the field may show
        // the number grouped.
        assertEquals("699999999", field(main, R.id.tv_settings_phone).getText().toString().replace(" ", ""));
        field(main, R.id.itv_edit).performClick(); // and can be edited again
        assertTrue(field(main, R.id.tv_settings_position).isEnabled());
    }

    /** Taps the photo row, grants the permission it asks for and returns the chooser of camera or gallery it starts. */
    private static ShadowActivity.IntentForResult openPhotoChooser(MainActivity main) {
        main.findViewById(R.id.rl_settings_upload_photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric does not answer permission requests itself, so the test grants the
        // permissions and delivers the result by hand; 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(main).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult chooser;
        // Other activities may have been started for a result before the chooser, so they are
        // skipped until the ACTION_CHOOSER intent is reached.
        do {
            chooser = shadowOf(main).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
        return chooser;
    }

    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        MainActivity main = openSettings("alice@acme.example", "alice-pass");
        ShadowActivity.IntentForResult chooser = openPhotoChooser(main);

        File picked = new File(main.getExternalCacheDir(), "beach.jpg"); // the gallery hands back a content URI
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 640x480 bitmap saved as a JPEG at quality 90 gives the upload real image bytes.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The content URI is made through FileProvider with this authority, so the app reads the
        // file through a content resolver, as it would a gallery result.
        Intent result = new Intent().setData(FileProvider.getUriForFile(main, "com.drarimex.onesource.android", picked));
        // receiveResult matches the chooser intent to the request code it was started with and
        // delivers RESULT_OK with the picked URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Photo updated successfully", ShadowToast.getTextOfLatestToast());
        byte[] photo = server.getPhoto("alice@acme.example");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the server received a JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{photo[0], photo[1]});
        // After the upload the user's stored image address matches the imgUrl the server holds.
        assertEquals(server.getUser("alice@acme.example").get("imgUrl").getAsString(), User.getInstance().getImg());

        field(main, R.id.itv_edit).performClick(); // the screen still answers after the permission request
        assertTrue(field(main, R.id.tv_settings_firstname).isEnabled());
    }

    @Test
    public void channelsAndTestPush() throws Exception {
        MainActivity main = openSettings("alice@acme.example", "alice-pass");
        // Push and email notifications start on for this account.
        assertTrue(((Checkable) view(main, R.id.sw_receive_push_notification)).isChecked());
        assertTrue(((Checkable) view(main, R.id.sw_email_notification)).isChecked());
        main.findViewById(R.id.rl_settings_sms_notification).performClick();
        settled();
        // The server keeps the channels as one comma-joined string in the order push, sms, email,
        // so tapping the SMS row adds sms to the two that were on.
        assertEquals("push,sms,email", server.getUser("alice@acme.example").get("NotificationChannels").getAsString());
        main.findViewById(R.id.rl_settings_receive_push_notification).performClick();
        settled();
        // Tapping the push row removes push from the list.
        assertEquals("sms,email", server.getUser("alice@acme.example").get("NotificationChannels").getAsString());

        main.findViewById(R.id.btn_send_notification).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.push_sent), ShadowToast.getTextOfLatestToast());
        JsonObject push = server.getPushes().get(0);
        assertTrue(push.get("sent").getAsBoolean());
        // The server records the test push as sent, with a page address ending in the push item's
        // page for id 1.
        assertTrue(push.get("url").getAsString(), push.get("url").getAsString().endsWith("/PushItemPage.aspx?id=1"));
    }

    @Test
    public void refusedTestPushSaysSo() throws Exception {
        MainActivity main = openSettings("bob@globex.example", "bob-pass");
        // Logging the token out directly on the portal makes the next request from the app be
        // refused, without the app knowing.
        post(User.getInstance().getCompany() + "api/logout", "token=" + User.getInstance().getToken()).getResponseCode(); // the session ends on the portal
        main.findViewById(R.id.btn_send_notification).performClick();
        assertTrue(alertText().contains(main.getString(R.string.dialog_error_message)));
        // After the refusal no loading dialog owned by this activity is left showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.getOwnerActivity() == main && d.isShowing()));
    }

    @Test
    public void passwordAndPrivacyPagesOpen() throws Exception {
        MainActivity main = openSettings("bob@globex.example", "bob-pass");
        main.findViewById(R.id.rl_settings_change_password).performClick();
        WebViewActivity password = next(main, WebViewActivity.class);
        assertEquals(main.getString(R.string.change_pass), password.getTitle().toString());
        // The address carries the email unencoded and the language code EN.
        assertEquals(User.getInstance().getCompany() + "/ChangePassword.aspx?email=bob@globex.example&lng=EN",
                shadowOf((WebView) view(password, R.id.webView1)).getLastLoadedUrl());
        // Opening the page adds a usage record, so the test waits for a second record and checks
        // that it names the password page.
        waitFor(() -> server.getUsageHistory().size() == 2);
        assertEquals("Change password", server.getUsageHistory().get(1).get("itemName").getAsString());

        main.findViewById(R.id.rl_settings_privacy_policy).performClick();
        WebViewActivity privacy = next(main, WebViewActivity.class);
        assertEquals(main.getString(R.string.privacy_policy), privacy.getTitle().toString());
        // The privacy page is a fixed address and is not built from the company's portal.
        assertEquals("https://portal.example/PrivacyPolicy.html", shadowOf((WebView) view(privacy, R.id.webView1)).getLastLoadedUrl());
    }

    /** FileProvider keeps the folders of the first test that used it; each test has its own. */
    private static void forgetFileProviderFolders() throws Exception {
        // sCache is androidx FileProvider's private static map of path strategies; it is read by
        // reflection because the class gives no way to reset it.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** A photo taken with the camera of a phone that has only one camera is uploaded. */
    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        // Cleared first so the camera's file URI is built against this test's folders.
        forgetFileProviderFolders();
        MainActivity main = openSettings("bob@globex.example", "bob-pass");
        // Camera "0" is added so the device reports exactly one camera.
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowActivity.IntentForResult chooser = openPhotoChooser(main);

        // ImagePicker.photoFile is the file the chooser handed to the camera; the test writes the
        // JPEG there in the camera's place.
        try (FileOutputStream out = new FileOutputStream(ImagePicker.photoFile)) { // the camera writes the photo to the file it was given
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera result carries no data intent, so the app has to read the photo from the file
        // it handed out.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Photo updated successfully", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, java.util.Arrays.copyOf(server.getPhoto("bob@globex.example"), 2));
        // Cleared again so the next test does not reuse this test's folders.
        forgetFileProviderFolders();
    }
}
