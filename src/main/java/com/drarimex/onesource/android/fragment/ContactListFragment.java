/*
 * Contacts screen that, in portrait, shows a searchable list with All and Bookmarks tabs, and in
 * landscape hosts ContactLandFragment and ContactDetailFragment side by side. It keeps three
 * lists: allContacts from the last fetch, tabContacts for the selected tab, and filteredContacts,
 * which backs the adapter and is tabContacts narrowed by the name filter. The fetch in onResume
 * fills all three and then runs applyFilter, while tab clicks reset tabContacts and clear the
 * filter. Tapping a row opens ContactActivity with request code 42, and onActivityResult writes
 * the returned contact back into both displayed lists.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ContactActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.ContactAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Contact;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.ContactsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ContactListFragment extends BaseFragment {
    /**
     * Backs the adapter and is edited in place, and the row positions from clicks and activity
     * results index this list.
     */
    private ArrayList<Contact> filteredContacts;
    private ArrayList<Contact> allContacts;
    /**
     * The selected tab's contacts before the name filter; applyFilter rebuilds filteredContacts
     * from this list.
     */
    private ArrayList<Contact> tabContacts;
    private ContactAdapter adapter;
    private LinearLayout bottomMenu;
    /**
     * Company name used for the last fetch; when the user's current company name differs, onResume
     * fetches again.
     */
    private String companyName;
    private View selectedTab;
    private EditText filterInput;

    private Activity activity;

    /**
     * Attaches an empty argument Bundle.
     */
    public static ContactListFragment newInstance() {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 42 with result code 1. The entry at pos is removed from
        // filteredContacts along with its copy in tabContacts. The returned contact goes back at
        // the same indexes unless the Bookmarks tab is selected and added is false. For example,
        // unbookmarking row 2 on Bookmarks drops it from both lists, while on All, row 2 is
        // replaced by the returned copy.
        if (requestCode == 42 && resultCode == 1) {
            int pos = data.getExtras().getInt("pos");

            Contact contact = (Contact) data.getSerializableExtra("contact");
            // The index is taken before any removal, so the element is still present in both lists
            // when it is located.
            int tabPos = tabContacts.indexOf(filteredContacts.get(pos));

            filteredContacts.remove(pos);
            tabContacts.remove(tabPos);

            if (data.getExtras().getBoolean("added") || selectedTab != bottomMenu.findViewWithTag("bot_layout_holder_1")) {
                filteredContacts.add(pos, contact);
                tabContacts.add(tabPos, contact);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            ResultListener listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so it is already set when onCreateView, setupListView and applyFilter
        // use it.
        this.activity = getActivity();
        this.filteredContacts = new ArrayList<>();
        this.tabContacts = new ArrayList<>();
        this.allContacts = new ArrayList<>();

        // Needed for onCreateOptionsMenu to be called so the feedback item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // Both orientations inflate fragment_contact. Portrait wires up the list and tabs, and
        // landscape only places the two child panes into holder_left and holder_right.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView = inflater.inflate(R.layout.fragment_contact, container, false);
            this.setupListView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_contact, container, false);
            this.setupChildFragments();
        }

        // The filter field is looked up in both orientations, and each text change calls
        // applyFilter.
        this.filterInput = rootView.findViewById(R.id.filterName);
        this.filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When offline, the offline dialog replaces any action. The feedback dialog opens only
        // when online and the item is action_feedback, and every path returns the superclass
        // result.
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else {
            if (item.getItemId() == R.id.action_feedback) {
                DialogFragment dialog = FeedbackDialog.newInstance("Contacs", activity.getTitle().toString());
                if (getFragmentManager() != null) {
                    dialog.show(getFragmentManager(), "FeedbackDialogCV");
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only portrait fetches here; in landscape the child ContactLandFragment runs its own
        // fetch.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Skips the fetch when contacts are present and were fetched for the same company
            // name.
            if (this.allContacts != null && !this.allContacts.isEmpty() && this.companyName != null && this.companyName.contentEquals(User.getInstance().getCompanyName())) {
                return;
            }

            // Stored before the request finishes. A failed fetch still leaves allContacts empty,
            // so the next resume retries.
            this.companyName = User.getInstance().getCompanyName();
            MainClient.getContacts().enqueue(new retrofit2.Callback<ContactsResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ContactsResponse> call, Response<ContactsResponse> response) {
                    // A null body or table is handled as a failure by calling onFailure directly.
                    if (response.body() != null && response.body().getTable() != null) {
                        ContactListFragment.this.filteredContacts.clear();
                        ContactListFragment.this.allContacts.clear();
                        ContactListFragment.this.tabContacts.clear();
                        ContactListFragment.this.filteredContacts.addAll(response.body().getTable());
                        ContactListFragment.this.allContacts.addAll(ContactListFragment.this.filteredContacts);
                        // All three lists start with the same contents. applyFilter then reapplies
                        // any text already typed, and loadBookmarkedContacts flags bookmarked
                        // rows.
                        ContactListFragment.this.tabContacts.addAll(ContactListFragment.this.filteredContacts);
                        ContactListFragment.this.adapter.notifyDataSetChanged();
                        ContactListFragment.this.applyFilter();
                        ContactListFragment.this.loadBookmarkedContacts();
                    } else {
                        onFailure(call, new Throwable());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ContactsResponse> call, Throwable t) {
                    // The error dialog is shown only when FileHelper.checkConnection returns true.
                    if (FileHelper.checkConnection(ContactListFragment.this.activity)) {
                        DialogUtils.showErrorDialog(activity);
                    }
                }
            });
        }
    }

    private void setupBottomMenu() {
        ArrayList<String> tabsLabels = new ArrayList<>();
        ArrayList<String> tabsFontIcons = new ArrayList<>();
        tabsLabels.add(getResources().getString(R.string.all));
        tabsLabels.add(getResources().getString(R.string.title_bookmarks));
        tabsFontIcons.add("fa-globe");
        tabsFontIcons.add("fa-star");
        BottomMenuBuilder.createTabHolders(getActivity(), bottomMenu, tabsLabels.size());
        BottomMenuBuilder.addTabs(getActivity(), bottomMenu, new ContactTabClickListener(), tabsLabels, tabsFontIcons);
        selectedTab = bottomMenu.findViewWithTag("bot_layout_holder_0");
        // The selected tab is drawn in the darkened app colour, while the menu behind it has the
        // plain colour set in setupListView.
        selectedTab.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
        bottomMenu.invalidate();
    }

    /**
     * Uses the child fragment manager so both panes live inside this fragment. ContactLandFragment
     * looks up the tag fragment2 to reach the detail pane. The two transactions are committed
     * separately and run asynchronously.
     */
    private void setupChildFragments() {
        ContactLandFragment contactLandFragment = new ContactLandFragment();
        FragmentTransaction listTransaction;
        listTransaction = getChildFragmentManager().beginTransaction();
        listTransaction.replace(R.id.holder_left, contactLandFragment, "fragment1");
        listTransaction.commit();

        ContactDetailFragment contactDetailFragment = new ContactDetailFragment();
        FragmentTransaction detailTransaction;
        detailTransaction = getChildFragmentManager().beginTransaction();
        detailTransaction.replace(R.id.holder_right, contactDetailFragment, "fragment2");
        detailTransaction.commit();
    }

    /**
     * Flags every contact in allContacts whose full name exactly matches a stored Contact
     * bookmark, setting its bookmark id. It returns the stored bookmark objects in query order,
     * and that list becomes the Bookmarks tab's contents.
     */
    private List<Contact> loadBookmarkedContacts() {
        QueryBuilder<Bookmark> bookmarkQueryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        bookmarkQueryBuilder.where(BookmarkDao.Properties.Category.eq("Contact"));
        List<Bookmark> bookmarks = bookmarkQueryBuilder.list();
        List<Contact> orderedBookmarks = new ArrayList<>();

        for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
            Contact bookmarkedContact = (Contact) bookmarks.get(i).getObj();
            for (Contact contact : allContacts) {
                if (bookmarkedContact.getFullName().compareTo(contact.getFullName()) == 0) {
                    contact.setBookmarkId(bookmarks.get(i).getId());
                    contact.setBookmarked(true);
                }
            }

            // The stored object is returned, not the matched fetched contact.
            orderedBookmarks.add((Contact) bookmarks.get(i).getObj());
        }

        adapter.notifyDataSetChanged();
        return orderedBookmarks;
    }

    private void applyFilter() {
        // The empty-state label is looked up through the activity, not through this fragment's
        // view.
        TextView noContactsAvailable = activity.findViewById(R.id.tv_no_contacts);

        String filterStr = this.filterInput.getText().toString();
        this.filteredContacts.clear();

        // Matching is a case-insensitive substring test on the full name, so "an" keeps both
        // "Joan" and "Anne". An empty filter copies tabContacts unchanged.
        if (filterStr.length() > 0) {
            for (Contact contact : this.tabContacts) {
                if (contact.getFullName().toLowerCase().contains(filterStr.toLowerCase())) {
                    this.filteredContacts.add(contact);
                }
            }
        } else {
            this.filteredContacts.addAll(this.tabContacts);
            this.adapter.notifyDataSetChanged();
        }

        // The empty-state label shows whenever the result is empty, whether because nothing
        // matched or because the tab itself has no contacts.
        if (this.filteredContacts.isEmpty()) {
            noContactsAvailable.setVisibility(View.VISIBLE);
        } else {
            noContactsAvailable.setVisibility(View.GONE);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Portrait-only setup that creates the adapter over filteredContacts, so it must run before
     * applyFilter uses the adapter.
     */
    private void setupListView(@NonNull View root) {
        bottomMenu = root.findViewById(R.id.bottom_menu);
        bottomMenu.setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
        this.setupBottomMenu();

        ActionBar supportActionBar = ((MainActivity) activity).getSupportActionBar();
        if (supportActionBar != null) {
            TextView titleTextView = supportActionBar.getCustomView().findViewById(R.id.title);
            String title = getResources().getString(R.string.title_contacts);
            titleTextView.setText(title);
            supportActionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            supportActionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor())));
        }

        this.adapter = new ContactAdapter(getActivity(), android.R.layout.simple_list_item_1, filteredContacts);
        final ListView listView = root.findViewById(R.id.newsfeed_list);

        // Sends the contact and its position in filteredContacts, so onActivityResult can put the
        // edited contact back in the same row.
        listView.setOnItemClickListener((adapterView, view, pos, id) -> {
            Intent intent = new Intent(getActivity(), ContactActivity.class);
            intent.putExtra("contact", ContactListFragment.this.filteredContacts.get(pos));
            intent.putExtra("pos", pos);
            startActivityForResult(intent, 42);
        });

        listView.setAdapter(this.adapter);
    }

    /**
     * Highlights the clicked tab, refills tabContacts for that tab, clears the filter text and
     * reruns applyFilter so the whole tab list shows.
     */
    private class ContactTabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView titleView = v.findViewWithTag("titleView");

            if (ContactListFragment.this.selectedTab != null) {
                ContactListFragment.this.selectedTab.setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            }

            v.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));

            ContactListFragment.this.selectedTab = v;

            String tabTitle = titleView.getText().toString();

            // The tab is chosen by comparing its title text with the label strings, ignoring case.
            if (tabTitle.compareToIgnoreCase(getResources().getString(R.string.all)) == 0) {
                ContactListFragment.this.filteredContacts.clear();
                ContactListFragment.this.filteredContacts.addAll(ContactListFragment.this.allContacts);
                ContactListFragment.this.tabContacts.clear();
                ContactListFragment.this.tabContacts.addAll(ContactListFragment.this.allContacts);
                adapter.notifyDataSetChanged();
                ContactListFragment.this.filterInput.setText("");
                ContactListFragment.this.applyFilter();
            } else if (tabTitle.compareToIgnoreCase(getResources().getString(R.string.title_bookmarks)) == 0) {
                ContactListFragment.this.filteredContacts.clear();
                ContactListFragment.this.filteredContacts.addAll(ContactListFragment.this.loadBookmarkedContacts());
                ContactListFragment.this.tabContacts.clear();
                // Bookmarks are read from the database again here, so tabContacts gets the stored
                // bookmark objects in query order.
                ContactListFragment.this.tabContacts.addAll(ContactListFragment.this.loadBookmarkedContacts());
                ContactListFragment.this.adapter.notifyDataSetChanged();
                ContactListFragment.this.filterInput.setText("");
                ContactListFragment.this.applyFilter();
            }
        }
    }
}
