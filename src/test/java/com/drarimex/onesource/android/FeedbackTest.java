/*
 * Exercises the feedback dialog opened from a section's toolbar and the usage records the test
 * server keeps. Each test goes online, signs in, picks a good or bad mark, types a text and
 * presses send. It then reads what the server stored or which error message was shown.
 * openFeedback opens the apps section before the menu action, so the feedback refers to that
 * section. reopenedText dismisses the error message before performing the menu action again, and
 * checks that a failed send leaves the typed text as the starting text of the next dialog.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 32-33: feedback about a section and usage tracking, as the server stores them. */
public class FeedbackTest extends PortalTest {

    /** Opens the Apps section and its feedback dialog from the menu. */
    private static Dialog openFeedback(MainActivity main) {
        openSection(main, "NATIVE_APPS");
        ((Toolbar) view(main, R.id.home_toolbar)).getMenu().performIdentifierAction(R.id.action_feedback, 0);
        assertTrue(dialogText().contains("How do you like this section?"));
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the message shown, opens the feedback dialog again from the menu and returns the text it starts with. */
    private static String reopenedText(MainActivity main) {
        ShadowDialog.getLatestDialog().dismiss();
        ((Toolbar) view(main, R.id.home_toolbar)).getMenu().performIdentifierAction(R.id.action_feedback, 0);
        assertTrue(dialogText().contains("How do you like this section?"));
        return ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_feedback)).getText().toString();
    }

    @Test
    public void feedbackAboutASectionIsStored() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        Dialog dialog = openFeedback(main);
        dialog.findViewById(R.id.iv_feedback_good).performClick();
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("Quick to find my apps");
        dialog.findViewById(R.id.iv_feedback_ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Feedback submitted successfully", ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.getFeedback().get(0);
        assertEquals("Apps", stored.get("section").getAsString());
        assertEquals(main.getTitle().toString(), stored.get("title").getAsString());
        // A good mark is stored as value "1", with the section name and the screen's title beside
        // the text.
        assertEquals("1", stored.get("value").getAsString());
        assertEquals("Quick to find my apps", stored.get("text").getAsString());
        // A successful send also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /** A bad mark needs a text of at most 1000 letters, and is sent as "0". */
    @Test
    public void badMarkNeedsItsText() throws Exception {
        online();
        MainActivity main = login("bob@globex.example", "bob-pass", 0);
        Dialog dialog = openFeedback(main);
        dialog.findViewById(R.id.iv_feedback_bad).performClick();
        EditText text = dialog.findViewById(R.id.et_feedback);
        text.setText("");
        // With the bad mark chosen, an empty text keeps send disabled.
        assertFalse(dialog.findViewById(R.id.iv_feedback_ok).isEnabled());
        // A new char array is filled with \0, so replacing it with x gives 1001 letters, one over
        // the limit.
        text.setText(new String(new char[1001]).replace('\0', 'x'));
        assertFalse(dialog.findViewById(R.id.iv_feedback_ok).isEnabled());
        text.setText("The list is empty for my unit");
        // A short non-empty text enables send again.
        assertTrue(dialog.findViewById(R.id.iv_feedback_ok).isEnabled());
        dialog.findViewById(R.id.iv_feedback_ok).performClick();
        waitFor(() -> !server.getFeedback().isEmpty());
        assertEquals("0", server.getFeedback().get(0).get("value").getAsString());
        assertEquals("The list is empty for my unit", server.getFeedback().get(0).get("text").getAsString());
    }

    @Test
    public void openedSectionsAndItemsAreTracked() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_APPS");
        ListView apps = main.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.newsfeed_list);
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
        shadowOf(apps).performItemClick(1);
        // Two records are expected in order: the home screen shown after sign-in, with an empty
        // item name, then the tapped app with its company.
        waitFor(() -> server.getUsageHistory().size() == 2);
        List<JsonObject> usage = server.getUsageHistory();
        assertEquals("Home", usage.get(0).get("itemType").getAsString());
        assertEquals("", usage.get(0).get("itemName").getAsString());
        assertEquals("Apps", usage.get(1).get("itemType").getAsString());
        assertEquals("Acme Travel", usage.get(1).get("itemName").getAsString());
        assertEquals("acme", usage.get(1).get("company").getAsString());
    }

    /** The server refuses the feedback (the session has ended there): an error is shown and the text stays as the draft. */
    @Test
    public void refusedFeedbackKeepsItsText() throws Exception {
        online();
        MainActivity main = login("alice@acme.example", "alice-pass", 0);
        Dialog dialog = openFeedback(main);
        dialog.findViewById(R.id.iv_feedback_good).performClick();
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("Quick to find my apps");
        // The session is ended on the server through its logout endpoint, so the next send is
        // refused while the app still holds the token; the 200 confirms the logout took place.
        assertEquals(200, post(server.getBaseUrl() + "acme/api/logout", "token=" + User.getInstance().getToken()).getResponseCode());
        dialog.findViewById(R.id.iv_feedback_ok).performClick();
        assertTrue(alertText().contains(main.getString(R.string.dialog_request_error_message)));
        // A refused send shows the request-error text and stores nothing.
        assertTrue(server.getFeedback().isEmpty());
        assertEquals("Quick to find my apps", reopenedText(main));
    }

    /** The request fails (the portal cannot be reached): the text stays as the draft. */
    @Test
    public void failedFeedbackKeepsItsText() throws Exception {
        online();
        MainActivity main = login("bob@globex.example", "bob-pass", 0);
        Dialog dialog = openFeedback(main);
        dialog.findViewById(R.id.iv_feedback_bad).performClick();
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("The list is empty for my unit");
        // With the server stopped, the send fails at the network level and shows the network-error
        // text, not the request-error one.
        server.stop();
        dialog.findViewById(R.id.iv_feedback_ok).performClick();
        assertTrue(alertText().contains(main.getString(R.string.dialog_network_error_message)));
        assertEquals("The list is empty for my unit", reopenedText(main));
    }
}
