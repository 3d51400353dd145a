/*
 * Landscape contact list that fetches contacts once through MainClient and lets a two-tab bottom
 * menu switch between all contacts and bookmarked ones. displayedContacts backs the adapter and is
 * cleared and refilled in place on each change, while allContacts keeps the full fetched list.
 * Tapping a row looks up the fragment tagged "fragment2" and passes it the chosen contact and its
 * position through MainActivity.loadContactFragment. Bookmarks come from the local greenDAO store
 * and are matched to fetched contacts by full name. The host must be a MainActivity and implement
 * ResultListener.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.ContactAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Contact;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.ContactsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.util.AppUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ContactLandFragment extends BaseFragment {
    private LinearLayout bottomMenu;
    /**
     * The adapter holds this list by reference, so it is changed with clear and addAll rather than
     * replaced, followed by notifyDataSetChanged.
     */
    private ArrayList<Contact> displayedContacts;
    private ContactAdapter adapter;
    /**
     * Full list from the last successful fetch; while it is non-empty, onResume skips fetching.
     */
    private ArrayList<Contact> allContacts;
    /**
     * Tab holder that is currently highlighted; its background is reset when another tab is
     * clicked.
     */
    private View selectedTab;

    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes attaching fail at once with a ClassCastException when the context does not
        // implement ResultListener.
        try {
            ResultListener listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are created here, before onCreateView hands displayedContacts to the adapter.
        this.displayedContacts = new ArrayList<>();
        this.allContacts = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_land, container, false);

        this.bottomMenu = rootView.findViewById(R.id.bottom_menu);
        // Tabs use the purple background, and the selected tab gets the clicked shade in
        // setupBottomMenu and the click listener.
        this.bottomMenu.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_contact_purple, null));
        this.activity = getActivity();
        this.setupBottomMenu();

        // The host is cast to MainActivity, and its action bar needs a custom view containing
        // R.id.title. The custom view and the bar background both get the app colour parsed by
        // AppUtils.parseColor.
        ActionBar supportActionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            TextView titleTextView = supportActionBar.getCustomView().findViewById(R.id.title);
            String title = getResources().getString(R.string.title_contacts);
            titleTextView.setText(title);
            supportActionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) this.activity.getApplication()).getColor()));
            supportActionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) this.activity.getApplication()).getColor())));
        }

        this.adapter = new ContactAdapter(getActivity(), android.R.layout.simple_list_item_1, displayedContacts);
        ListView listView = rootView.findViewById(R.id.newsfeed_list);

        // pos indexes displayedContacts, so a row maps to whichever tab list is showing. The
        // lookup uses this fragment's manager, which is the child manager ContactListFragment adds
        // both panes to under the tags fragment1 and fragment2.
        listView.setOnItemClickListener((adapterView, view, pos, id) -> {
            if (getFragmentManager() != null) {
                Fragment detailFragment = getFragmentManager().findFragmentByTag("fragment2");

                Bundle data = new Bundle();
                data.putSerializable("contact", ContactLandFragment.this.displayedContacts.get(pos));
                data.putInt("pos", pos);
                ((MainActivity) activity).loadContactFragment(detailFragment, data);
            }
        });

        listView.setAdapter(this.adapter);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns early once contacts are loaded, so coming back to the screen does not refetch.
        // An empty fetch leaves the list empty, so the next resume fetches again.
        if (this.allContacts != null && !this.allContacts.isEmpty()) {
            return;
        }

        MainClient.getContacts().enqueue(new retrofit2.Callback<ContactsResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ContactsResponse> call, Response<ContactsResponse> response) {
                // A null body or null table goes down the failure path, with onFailure called
                // directly on a bare Throwable.
                if (response.body() != null && response.body().getTable() != null) {
                    ContactLandFragment.this.displayedContacts.clear();
                    ContactLandFragment.this.allContacts.clear();
                    ContactLandFragment.this.displayedContacts.addAll(response.body().getTable());
                    // Copied from displayedContacts after it is filled, so both lists hold the
                    // same Contact objects and the bookmark flags set next show in both.
                    ContactLandFragment.this.allContacts.addAll(ContactLandFragment.this.displayedContacts);
                    ContactLandFragment.this.adapter.notifyDataSetChanged();
                    // The returned list is not used here; the call only marks fetched contacts as
                    // bookmarked and refreshes the adapter.
                    ContactLandFragment.this.loadBookmarkedContacts();
                } else {
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ContactsResponse> call, Throwable t) {
                // The error dialog appears only when FileHelper.checkConnection returns true for
                // the activity.
                if (FileHelper.checkConnection(activity)) {
                    DialogUtils.showErrorDialog(activity);
                }
            }
        });
    }

    /**
     * Labels and icon names are matched by index: tab 0 is all with fa-globe, and tab 1 is
     * bookmarks with fa-star. The holder tagged bot_layout_holder_0 starts selected, matching the
     * full list shown at first.
     */
    private void setupBottomMenu() {
        ArrayList<String> tabsText = new ArrayList<>();
        ArrayList<String> fontIcons = new ArrayList<>();
        tabsText.add(getResources().getString(R.string.all));
        tabsText.add(getResources().getString(R.string.title_bookmarks));

        fontIcons.add("fa-globe");
        fontIcons.add("fa-star");
        BottomMenuBuilder.createTabHolders(getActivity(), bottomMenu, tabsText.size());
        BottomMenuBuilder.addTabs(getActivity(), bottomMenu, new LandTabClickListener(), tabsText, fontIcons);
        selectedTab = bottomMenu.findViewWithTag("bot_layout_holder_0");
        selectedTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_contact_purple_clicked, null));
        bottomMenu.invalidate();
    }

    /**
     * For each stored bookmark in the Contact category, every contact in allContacts with the same
     * full name gets that bookmark's id and is flagged. The method returns the stored bookmark
     * objects in query order. For example, bookmarks for A and C against fetched A, B and C flag A
     * and C and return the two stored copies.
     */
    private List<Contact> loadBookmarkedContacts() {
        QueryBuilder<Bookmark> bookmarkQueryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        bookmarkQueryBuilder.where(BookmarkDao.Properties.Category.eq("Contact"));
        List<Bookmark> bookmarks = bookmarkQueryBuilder.list();
        List<Contact> orderedBookmarks = new ArrayList<>();

        for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
            Contact bookmarkedContact = (Contact) bookmarks.get(i).getObj();
            for (Contact contact : allContacts) {
                // compareTo returns 0 only on an exact, case-sensitive match. Duplicate names are
                // all flagged with the same bookmark id.
                if (bookmarkedContact.getFullName().compareTo(contact.getFullName()) == 0) {
                    contact.setBookmarkId(bookmarks.get(i).getId());
                    contact.setBookmarked(true);
                }
            }

            // The stored object is added, not the matched fetched contact, so a returned entry may
            // have no counterpart in allContacts.
            orderedBookmarks.add((Contact) bookmarks.get(i).getObj());
        }

        adapter.notifyDataSetChanged();
        return orderedBookmarks;
    }

    /**
     * Finds the tab by comparing its titleView text with the label strings, ignoring case, rather
     * than by position.
     */
    private class LandTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView titleView = v.findViewWithTag("titleView");

            if (ContactLandFragment.this.selectedTab != null) {
                ContactLandFragment.this.selectedTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_contact_purple, null));
            }

            // The clicked holder becomes the highlighted tab, and the previous one was set back to
            // plain purple above.
            v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_contact_purple_clicked, null));

            ContactLandFragment.this.selectedTab = v;

            String tabTitle = titleView.getText().toString();

            if (tabTitle.compareToIgnoreCase(getResources().getString(R.string.all)) == 0) {
                ContactLandFragment.this.displayedContacts.clear();
                ContactLandFragment.this.displayedContacts.addAll(ContactLandFragment.this.allContacts);
                ContactLandFragment.this.adapter.notifyDataSetChanged();
            } else if (tabTitle.compareToIgnoreCase(getResources().getString(R.string.title_bookmarks)) == 0) {
                ContactLandFragment.this.displayedContacts.clear();
                // The Bookmarks tab re-reads the database on each click and shows only the stored
                // bookmark objects.
                ContactLandFragment.this.displayedContacts.addAll(ContactLandFragment.this.loadBookmarkedContacts());
                ContactLandFragment.this.adapter.notifyDataSetChanged();
            }
        }
    }
}
