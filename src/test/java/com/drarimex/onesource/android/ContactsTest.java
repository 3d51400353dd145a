/*
 * Drives the contacts section on the main screen. Each test signs in, opens the section, then
 * reads the list through names, which casts each adapter item to Contact and collects full names
 * once rows has seen the wanted count. search types into the filter field, and tab clicks a
 * bottom-menu holder by its tag; as the assertions show, index 0 lists all contacts and index 1
 * the starred ones. In portrait a tapped contact opens in its own activity, whose result is handed
 * back to the main screen. In landscape the detail appears beside the list, and turn recreates the
 * screen in a new orientation and returns its resumed successor.
 */
package com.drarimex.onesource.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.drarimex.onesource.android.activity.ContactActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactsTest extends PortalTest {

    /** The names the contact list shows, once it shows that many. */
    static List<String> names(MainActivity main, int count) {
        ListView list = view(main, R.id.newsfeed_list);
        rows(list, count);
        List<String> names = new ArrayList<>();
        // With a count of 0 the loop adds nothing, so names(main, 0) yields an empty list, which
        // tests compare with Collections.emptyList() to check an empty filter or tab.
        for (int i = 0; i < count; i++) names.add(((Contact) list.getAdapter().getItem(i)).getFullName());
        return names;
    }

    static void search(MainActivity main, String text) {
        ((TextView) view(main, R.id.filterName)).setText(text);
    }

    static void tab(MainActivity main, int index) {
        // Holders differ only by the tag suffix, so tab(main, 1) clicks the view tagged
        // bot_layout_holder_1.
        view(main, R.id.bottom_menu).findViewWithTag("bot_layout_holder_" + index).performClick();
    }

    @Test
    public void searchOpenDialAndBookmarkAContact() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        // Waiting for the full three rows first means the filter below acts on a loaded list, not
        // on one still arriving.
        names(main, 3);
        search(main, "ros");
        // A lowercase fragment found inside the second contact's surname narrows three rows to
        // one.
        assertEquals(Arrays.asList("Sofia Rossi"), names(main, 1));

        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(0);
        // The row click starts an intent; ContactActivity is built from that same intent so it
        // gets the extras the list put in.
        Intent open = shadowOf(main).getNextStartedActivity();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        // The detail text lists the fields one per line: name, phone, email, then two more lines;
        // the whole text is the failure message.
        assertTrue(screenText(contact), screenText(contact).contains("Sofia Rossi\n+33 140000002\nsofia.rossi@acme.example\nIT\nIT Support\n"));
        view(contact, R.id.contact_phone).performClick();
        // The dial intent carries the number exactly as displayed, space included, after the tel:
        // scheme.
        assertEquals("tel:+33 140000002", shadowOf(contact).getNextStartedActivity().getDataString());
        shadowOf(contact).clickMenuItem(R.id.action_star);
        // The contact screen's result comes back under the intent the list started, so the list
        // can react to the changed star.
        shadowOf(main).receiveResult(open, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());

        // back in the list, the search cleared: each contact once; the Bookmarks tab holds the starred one
        search(main, "");
        // Each name appearing once shows that starring did not add the contact to the All list a
        // second time.
        assertEquals(Arrays.asList("Jean Durand", "Sofia Rossi", "Ali Benali"), names(main, 3));
        tab(main, 1);
        assertEquals(Arrays.asList("Sofia Rossi"), names(main, 1));
    }

    @Test
    public void searchIgnoresCaseSaysWhenNothingMatchesAndATabClearsIt() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        names(main, 3);
        search(main, "BENALI");
        // An uppercase query still finds the mixed-case name, so matching ignores case.
        assertEquals(Arrays.asList("Ali Benali"), names(main, 1));
        search(main, "Rossa");
        assertEquals(Collections.emptyList(), names(main, 0));
        // A query with no match leaves zero rows and shows the no-contacts label.
        assertEquals(View.VISIBLE, view(main, R.id.tv_no_contacts).getVisibility());

        tab(main, 0);
        // Clicking the All tab empties the filter field, brings every contact back and hides the
        // label.
        assertEquals("", ((TextView) view(main, R.id.filterName)).getText().toString());
        assertEquals(Arrays.asList("Jean Durand", "Sofia Rossi", "Ali Benali"), names(main, 3));
        assertEquals(View.GONE, view(main, R.id.tv_no_contacts).getVisibility());
    }

    @Test
    public void unstarringAContactKeepsItUnderAll() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        names(main, 3);
        BookmarksTest.starContact(main, 1);
        // The second click on the same row takes the star off again; the contact must stay in All,
        // in its place.
        BookmarksTest.starContact(main, 1);
        assertEquals(Arrays.asList("Jean Durand", "Sofia Rossi", "Ali Benali"), names(main, 3));
    }

    @Test
    public void aRowMadeForOneContactShowsAnotherWithItsPictureOrInitials() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        ListView list = view(main, R.id.newsfeed_list);
        names(main, 3); // Jean Durand has a picture, Sofia Rossi initials
        // The row inflated for the first contact is passed as convertView for the second, as a
        // recycling ListView does; the reused row must switch to the initials icon.
        View sofia = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, sofia.findViewById(R.id.contact_icon).getVisibility());
        // The reverse reuse: a row made for the initials contact must show the image view when
        // given the contact with a picture.
        View jean = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.VISIBLE, jean.findViewById(R.id.contact_img).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void anEmptyBookmarksTabStaysEmptyWhenTheAppComesBack() throws Exception {
        ActivityController<MainActivity> main = SectionsTest.signedIn("bob@globex.example", "bob-pass");
        openSection(main.get(), "NATIVE_CONTACTS");
        bookmarksTabLeftAndResumed(main);
        settle();
        RuntimeEnvironment.setQualifiers("+port");
        main.configurationChange();
        // The same check runs again after the switch to portrait, so the tab state must survive
        // the configuration change too.
        bookmarksTabLeftAndResumed(main);
    }

    /** Shows the empty Bookmarks tab, leaves the app and comes back: the tab stays empty, All lists each contact once. */
    private static void bookmarksTabLeftAndResumed(ActivityController<MainActivity> main) throws Exception {
        List<String> all = Arrays.asList("Hank Scorpio", "Mindy Simmons");
        assertEquals(all, names(main.get(), 2));
        tab(main.get(), 1);
        names(main.get(), 0);
        // Pause then resume stands for leaving the app and returning; the resume must not refill
        // the Bookmarks tab.
        main.pause().resume();
        settle();
        assertEquals(Collections.emptyList(), names(main.get(), 0));
        tab(main.get(), 0);
        assertEquals(all, names(main.get(), 2));
    }

    @Test
    public void turningThePhoneShowsTheLandscapeListAndDetailAndBack() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        names(main, 3);
        settle();
        MainActivity turned = turn(main, "+land");
        assertEquals(Arrays.asList("Jean Durand", "Sofia Rossi", "Ali Benali"), names(turned, 3));
        settle();
        // Turning twice more checks that repeated recreation leaves a single list and a single
        // detail pane.
        MainActivity back = turn(turn(turned, "+port"), "+land"); // and back once more: one list, one detail
        names(back, 3);
        shadowOf((ListView) view(back, R.id.newsfeed_list)).performItemClick(1);
        String detail = screenText(back);
        // After the tap the pane shows the tapped contact and the select-contact prompt is gone.
        assertTrue(detail, detail.contains("Sofia Rossi\n") && !detail.contains(back.getString(R.string.select_contact)));
    }

    @Test
    @Config(qualifiers = "land")
    public void theLandscapeScreenMadeAgainShowsItsList() throws Exception { // e.g. a system setting changed
        MainActivity main = home("bob@globex.example", "bob-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        names(main, 2);
        settle();
        // Turning to landscape while already in landscape only recreates the screen, which must
        // still load its list.
        assertEquals(Arrays.asList("Hank Scorpio", "Mindy Simmons"), names(turn(main, "+land"), 2));
    }

    /** The phone turns: the activity is made again with the new orientation and its fragments restored. */
    private static MainActivity turn(MainActivity main, String orientation) {
        // The qualifiers are set before recreate so the new instance inflates the layouts for that
        // orientation.
        RuntimeEnvironment.setQualifiers(orientation);
        main.recreate();
        waitFor(() -> true);
        // recreate makes a new MainActivity and leaves the old reference stale, so the resumed one
        // is looked up in the lifecycle registry; get() throws if none is resumed.
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(activity -> activity instanceof MainActivity).findFirst().get();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheTappedContactBesideTheList() throws Exception {
        MainActivity main = home("alice@acme.example", "alice-pass", 0);
        openSection(main, "NATIVE_CONTACTS");
        assertEquals(Arrays.asList("Jean Durand", "Sofia Rossi", "Ali Benali"), names(main, 3));
        // Before any tap the detail side shows only its empty placeholder.
        assertEquals(View.VISIBLE, view(main, R.id.contact_empty).getVisibility());
        assertEquals(View.GONE, view(main, R.id.filterName).getVisibility()); // no search beside the land list

        shadowOf((ListView) view(main, R.id.newsfeed_list)).performItemClick(2);
        assertEquals(View.GONE, view(main, R.id.contact_empty).getVisibility());
        // Each private-use character followed by a newline is removed, so lines holding only such
        // a glyph drop out and the fields compare as consecutive lines.
        String detail = screenText(main).replaceAll("[\\uf000-\\uf8ff]\n", "");
        assertTrue(detail, detail.contains("Ali Benali\n+33 140000003\nali.benali@acme.example\nHR\nHuman Resources\n"));
        view(main, R.id.contact_phone).performClick();
        // In landscape the dial intent is started by the main screen itself, because the detail
        // lives beside the list.
        assertEquals("tel:+33 140000003", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
