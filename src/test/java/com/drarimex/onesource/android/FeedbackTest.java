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
        assertEquals("1", stored.get("value").getAsString());
        assertEquals("Quick to find my apps", stored.get("text").getAsString());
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
        assertFalse(dialog.findViewById(R.id.iv_feedback_ok).isEnabled());
        text.setText(new String(new char[1001]).replace('\0', 'x'));
        assertFalse(dialog.findViewById(R.id.iv_feedback_ok).isEnabled());
        text.setText("The list is empty for my unit");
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
        waitFor(() -> server.getUsageHistory().size() == 2);
        List<JsonObject> usage = server.getUsageHistory();
        assertEquals("Home", usage.get(0).get("itemType").getAsString());
        assertEquals("", usage.get(0).get("itemName").getAsString());
        assertEquals("Apps", usage.get(1).get("itemType").getAsString());
        assertEquals("Acme Travel", usage.get(1).get("itemName").getAsString());
        assertEquals("acme", usage.get(1).get("company").getAsString());
    }
}
