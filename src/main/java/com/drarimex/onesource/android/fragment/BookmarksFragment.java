/*
 * Lists the bookmarks stored in the local greenDAO Bookmark table and lets a bottom tab bar filter
 * them by category. onCreate fills parallel label and icon lists whose indices line up with the
 * filter codes 0 to 4. onCreateView binds the shared bookmarks list to a BookmarkAdapter and
 * builds the tabs. onResume (through refreshList) and the tab click listener both rebuild that
 * list in place from one query per category. Tapping a row branches on the bookmark's category
 * string: contacts open ContactActivity, and the other categories ask the host through
 * ResultListener for a native screen or a web view. selectedTabView remembers the highlighted tab
 * so its darkened colour can be reset when another tab is chosen.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ContactActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.BookmarkAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.App;
import com.drarimex.onesource.android.model.Carousel;
import com.drarimex.onesource.android.model.Contact;
import com.drarimex.onesource.android.model.Document;
import com.drarimex.onesource.android.model.Report;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class BookmarksFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; row taps and openCarousel call it without a null
     * check.
     */
    private BaseFragment.ResultListener listener;
    /**
     * This list is shared with bookmarkAdapter and is only cleared and refilled, never replaced,
     * so notifyDataSetChanged shows the current contents.
     */
    private ArrayList<Bookmark> bookmarks;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Parallel to categoryIcons: entry i of each list describes tab i, and the order matches the
     * selectedFilter codes (0 All, 1 Contacts, 2 Apps, 3 Documents, 4 News).
     */
    private ArrayList<String> categoryLabels;
    private ArrayList<String> categoryIcons;
    private LinearLayout bottomMenuLayout;
    /**
     * Current filter code. It is kept across resumes so refreshList rebuilds the same category the
     * user last picked; 3 also covers Reports, and 4 covers News Feed plus Featured Links.
     */
    private int selectedFilter;
    /**
     * The tab holder whose background currently holds the darkened colour; a tab click resets it
     * to the normal colour before highlighting the new tab.
     */
    private View selectedTabView;
    private Activity activity;

    public BookmarksFragment() {
    }

    public static BookmarksFragment newInstance() {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Coming back from contact activity with deleted/created result
        if (requestCode == 42 && resultCode == 1) {
            Bundle extras = data.getExtras();
            int pos = extras.getInt("pos");
            // Drops the row whose index was passed to ContactActivity as "pos". This changes only
            // the in-memory list; the next refreshList re-reads the database.
            bookmarks.remove(pos);
            bookmarkAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BaseFragment.ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded once each time the fragment is created, not on each resume.
        UsageTracker.trackUsage("Bookmarks", "");
        bookmarks = new ArrayList<>();
        selectedFilter = 0;
        activity = getActivity();

        categoryLabels = new ArrayList<>();
        categoryIcons = new ArrayList<>();

        // TabClickListener maps a tapped tab back to a filter by comparing its title text with
        // these same strings, so a label changed here must also be changed in that comparison,
        // including the literal "News".
        categoryLabels.add(getResources().getString(R.string.all));
        categoryLabels.add(getResources().getString(R.string.title_contacts));
        categoryLabels.add(getResources().getString(R.string.title_apps));
        categoryLabels.add(getResources().getString(R.string.title_documents));
        categoryLabels.add("News");

        // Icon names passed to BottomMenuBuilder, paired with the labels above by index.
        categoryIcons.add("fa-globe");
        categoryIcons.add("fa-user");
        categoryIcons.add("fa-briefcase");
        categoryIcons.add("fa-folder-open");
        categoryIcons.add("fa-rss");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_with_bottom, container, false);

        // The host must be a MainActivity whose custom action bar view contains a view with id
        // title.
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            TextView tvTitle = actionBar.getCustomView().findViewById(R.id.title);
            tvTitle.setText(((MyApplication) activity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(
                    AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor())));
        }

        bookmarkAdapter = new BookmarkAdapter(getActivity(), android.R.layout.simple_list_item_1, bookmarks);

        ListView listView = view.findViewById(R.id.newsfeed_list);
        // Each case casts getObj() to the model type stored with that category string, so the
        // strings here must match the ones queryCategory is called with. A category with no case
        // does nothing when tapped.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            String category = bookmarks.get(position).getCategory();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromBookmark", true);
            Intent i;

            switch (category) {
                case "Contact":
                    i = new Intent(getActivity(), ContactActivity.class);

                    Contact contact = (Contact) bookmarks.get(position).getObj();
                    i.putExtra("pos", position);
                    i.putExtra("contact", contact);
                    startActivityForResult(i, 42);
                    break;
                case "Apps":
                    App app = (App) bookmarks.get(position).getObj();

                    // An app whose title equals the executive dashboard string opens the native
                    // dashboard by code 1; any other app opens in the web view with type 2.
                    if (app.getTitle().contentEquals(getResources().getString(R.string.executive_dashboard_title))) {
                        listener.onResult(1, "NATIVE_TDASHBOARD", null);
                    } else {
                        bundle.putString("link", app.getLink());
                        bundle.putInt("pos", position);
                        bundle.putInt("type", 2);
                        bundle.putString("title", app.getTitle());
                        bundle.putString("sectionName", "Apps");
                        bundle.putBoolean("isBookmarked", app.isBookmarked());
                        bundle.putBoolean("bookmarkable", true);
                        bundle.putSerializable("app", app);
                        bundle.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
                        listener.onResult(2, "webview", bundle);
                    }
                    break;

                // Documents, Reports and News Feed use the same web-view bundle layout and differ
                // only in type (4, 3, 6) and in the key under which the model is stored.
                case "Documents":
                    Document doc = (Document) bookmarks.get(position).getObj();
                    bundle.putString("link", doc.getLink());
                    bundle.putInt("pos", position);
                    bundle.putInt("type", 4);
                    bundle.putString("title", doc.getTitle());
                    bundle.putString("sectionName", "Documents");
                    bundle.putBoolean("isBookmarked", doc.isBookmarked());
                    bundle.putBoolean("bookmarkable", true);
                    bundle.putSerializable("doc", doc);
                    bundle.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
                    listener.onResult(2, "webview", bundle);
                    break;

                case "Reports":
                    Report report = (Report) bookmarks.get(position).getObj();
                    bundle.putString("link", report.getLink());
                    bundle.putInt("pos", position);
                    bundle.putInt("type", 3);
                    bundle.putString("title", report.getTitle());
                    bundle.putString("sectionName", "Reports");
                    bundle.putBoolean("isBookmarked", report.isBookmarked());
                    bundle.putBoolean("bookmarkable", true);
                    bundle.putSerializable("report", report);
                    bundle.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
                    listener.onResult(2, "webview", bundle);
                    break;

                case "News Feed":
                    SmallNews newsfeed = (SmallNews) bookmarks.get(position).getObj();
                    // putLong takes a primitive, so a null id would throw when unboxed; the key is
                    // left out instead.
                    if (newsfeed.getId() != null) {
                        bundle.putLong("idToGetContentFrom", newsfeed.getId());
                    }
                    bundle.putInt("pos", position);
                    bundle.putInt("type", 6);
                    bundle.putString("link", newsfeed.getLink());
                    bundle.putString("title", newsfeed.getTitle());
                    bundle.putString("sectionName", "News Feed");
                    bundle.putBoolean("isBookmarked", newsfeed.isBookmarked());
                    bundle.putBoolean("bookmarkable", true);
                    bundle.putSerializable("news", newsfeed);
                    bundle.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
                    listener.onResult(2, "webview", bundle);
                    break;

                case "Featured Links":
                    Carousel carousel = (Carousel) bookmarks.get(position).getObj();
                    openCarousel(carousel);
                    break;
            }
        });
        listView.setAdapter(bookmarkAdapter);

        bottomMenuLayout = view.findViewById(R.id.bottom_menu);
        bottomMenuLayout.setBackgroundColor(
                AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));

        // Must run after bottomMenuLayout is assigned, since it builds the tab holders inside that
        // layout.
        setupBottomMenu();

        if (!FileHelper.isOnline(getActivity())) {
            FileHelper.showOfflineDialog(getActivity());
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu handling is skipped while offline; super is called either way.
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else {
            switch (item.getItemId()) {
                case R.id.action_feedback:
                    DialogFragment feedback;
                    feedback = FeedbackDialog.newInstance("Bookmarks", activity.getTitle().toString());
                    if (getFragmentManager() != null) {
                        feedback.show(getFragmentManager(), "FeedbackDialogCV");
                    }
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries the database again on every resume, using the saved selectedFilter, so bookmarks
        // added or removed on other screens show up.
        refreshList();

        if (bottomMenuLayout != null) {
            // Reapplies the darkened app colour to the highlighted tab, and uses the first tab
            // holder when no tab is recorded.
            if (selectedTabView == null) {
                selectedTabView = bottomMenuLayout.findViewWithTag("bot_layout_holder_0");
            }
            selectedTabView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));
        }
    }

    private void updateEmptyView() {
        // Looks up the empty-state view through the activity, not the fragment's own view, so
        // tv_no_data must be in the activity's current layout.
        TextView noDataView = activity.findViewById(R.id.tv_no_data);

        if (bookmarks.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates one holder per label, fills them with tab views, then highlights the holder tagged
     * bot_layout_holder_0 as the initially selected "All" tab. With no labels, no tabs are built.
     */
    private void setupBottomMenu() {
        if (categoryLabels != null && !categoryLabels.isEmpty()) {
            BottomMenuBuilder.createTabHolders(getActivity(), bottomMenuLayout, categoryLabels.size());
            BottomMenuBuilder.addTabs(getActivity(), bottomMenuLayout, new TabClickListener(), categoryLabels, categoryIcons);
            selectedTabView = bottomMenuLayout.findViewWithTag("bot_layout_holder_0");
            selectedTabView.setBackgroundColor(
                    AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
            bottomMenuLayout.invalidate();
        }
    }

    /**
     * Order in the "All" view is by group: contacts, apps, documents followed by reports, news
     * feed, then featured links; within a group the database query order is kept.
     */
    private ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        bookmarks.addAll(getContactBookmarks());
        bookmarks.addAll(getAppBookmarks());
        bookmarks.addAll(getDocumentBookmarks());
        bookmarks.addAll(getNewsBookmarks());
        bookmarks.addAll(getFeaturedLinkBookmarks());
        return bookmarks;
    }

    private List<Bookmark> getAppBookmarks() {
        return queryCategory("Apps");
    }

    private List<Bookmark> getContactBookmarks() {
        return queryCategory("Contact");
    }

    private List<Bookmark> getDocumentBookmarks() {
        List<Bookmark> documents = queryCategory("Documents");
        documents.addAll(queryCategory("Reports")); // a report's row reads "Documents" (BookmarkAdapter)
        return documents;
    }

    private List<Bookmark> getFeaturedLinkBookmarks() {
        return queryCategory("Featured Links");
    }

    private List<Bookmark> getNewsBookmarks() {
        return queryCategory("News Feed");
    }

    /**
     * Filter codes match the tab order set in onCreate. A value outside 0 to 4 leaves the list
     * empty. The empty-state view is updated before the adapter is notified.
     */
    private void refreshList() {
        bookmarks.clear();

        switch (selectedFilter) {
            case 1:
                bookmarks.addAll(getContactBookmarks());
                break;
            case 2:
                bookmarks.addAll(getAppBookmarks());
                break;
            case 3:
                bookmarks.addAll(getDocumentBookmarks());
                break;
            case 4:
                bookmarks.addAll(getNewsBookmarks());
                bookmarks.addAll(getFeaturedLinkBookmarks());
                break;
            case 0:
                bookmarks.addAll(getAllBookmarks());
        }

        updateEmptyView();

        bookmarkAdapter.notifyDataSetChanged();

    }

    /**
     * Returns every bookmark row whose category equals the given string exactly. Copying into a
     * new ArrayList gives callers a list they own and can add to, as getDocumentBookmarks does.
     */
    private List<Bookmark> queryCategory(String category) {
        QueryBuilder<Bookmark> qb = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        qb.where(BookmarkDao.Properties.Category.eq(category));
        List<Bookmark> list = qb.list();

        return new ArrayList<>(list);
    }

    /**
     * A tap turns the previously selected tab back to the normal colour, darkens the tapped one,
     * then maps the tab's title text back to a filter code. For example, tapping a tab titled
     * "News" sets filter 4 and lists news feed bookmarks followed by featured links. A title
     * matching no label leaves the list empty and the filter unchanged.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            //Change its color
            TextView title = v.findViewWithTag("titleView");
            if (selectedTabView != null) {
                selectedTabView.setBackgroundColor(
                        AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            }
            v.setBackgroundColor(
                    AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));
            selectedTabView = v;

            //change the internal list adapter data
            String categoryName = title.getText().toString();
            bookmarks.clear();

            // compareToIgnoreCase returning 0 means the texts are equal when case is ignored, so
            // "all" and "All" select the same filter.
            if (categoryName.compareToIgnoreCase(getResources().getString(R.string.all)) == 0) {
                selectedFilter = 0;
                bookmarks.addAll(getAllBookmarks());
            } else if (categoryName.compareToIgnoreCase(getResources().getString(R.string.title_contacts)) == 0) {
                selectedFilter = 1;
                bookmarks.addAll(getContactBookmarks());
            } else if (categoryName.compareToIgnoreCase(getResources().getString(R.string.title_apps)) == 0) {
                selectedFilter = 2;
                bookmarks.addAll(getAppBookmarks());
            } else if (categoryName.compareToIgnoreCase(getResources().getString(R.string.title_documents)) == 0) {
                selectedFilter = 3;
                bookmarks.addAll(getDocumentBookmarks());
            } else if (categoryName.compareToIgnoreCase("News") == 0) {
                selectedFilter = 4;
                bookmarks.addAll(getNewsBookmarks());
                bookmarks.addAll(getFeaturedLinkBookmarks());
            }

            updateEmptyView();

            // The offline dialog appears on each tab switch even though the list comes from the
            // local database.
            if (!FileHelper.isOnline(activity)) {
                FileHelper.showOfflineDialog(activity);
            }

            bookmarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null URL becomes "", so the substring checks that follow cannot throw. The checks run in
     * order and the first match wins: a link containing both "Timeline" and ".pdf" goes to
     * NATIVE_TIMELINES. ServiceCatalog is the only native target sent with code 2 instead of 1.
     */
    private void openCarousel(Carousel car) {
        String link = "";
        if (car.getLinkUrl() != null) {
            link = car.getLinkUrl();
        }
        String title = car.getItemName();

        if (link.contains("Roadmaps")) {
            listener.onResult(1, "NATIVE_ROADMAPS", null);

        } else if (link.contains("Timeline")) {
            listener.onResult(1, "NATIVE_TIMELINES", null);

        } else if (link.contains("ExecutiveDashBoard")) {
            listener.onResult(1, "NATIVE_TDASHBOARD", null);

        } else if (link.contains("ServiceCatalog")) {
            listener.onResult(2, "NATIVE_SERVICECATALOG", null);

        } else if (link.contains("NATIVE_CAROUSEL")) {
            // For NATIVE_CAROUSEL the full link is passed on, together with the item name as the
            // title.
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            listener.onResult(1, link, bundle);

        } else if (link.contains("NATIVE_CONTACTS")) {
            listener.onResult(1, "NATIVE_CONTACTS", null);

        } else if (link.contains("NATIVE_DOCUMENTS")) {
            listener.onResult(1, "NATIVE_DOCUMENTS", null);

        } else if (link.contains("NATIVE_BOOKMARKS")) {
            listener.onResult(1, "NATIVE_BOOKMARKS", null);

        } else if (link.contains("NATIVE_APPS")) {
            listener.onResult(1, "NATIVE_APPS", null);

        } else if (link.contains("NATIVE_REPORTS")) {
            listener.onResult(1, "NATIVE_REPORTS", null);

        } else if (link.contains("NATIVE_NEWSFEED")) {
            listener.onResult(1, "NATIVE_NEWSFEED", null);

        } else if (link.contains("NATIVE_NOTIFICATIONS")) {
            listener.onResult(1, "NATIVE_NOTIFICATIONS", null);

        } else if (link.endsWith(".pdf")) {
            UsageTracker.trackUsage("Featured Links", title);
            // A link not starting with "http" gets User.getInstance().getCompany() put in front of
            // it; for example "/docs/a.pdf" becomes that company value followed by "/docs/a.pdf".
            if (!link.startsWith("http")) {
                link = User.getInstance().getCompany() + link;
            }
            UsageTracker.openFile(activity, null, link, null, null);
        } else {
            // Any other link opens in the web view with type 17. This branch passes
            // car.getLinkUrl() itself, not the defaulted link local.
            Bundle bundle = new Bundle();
            bundle.putInt("type", 17);
            bundle.putBoolean("fromBookmark", true);

            bundle.putString("link", car.getLinkUrl());
            bundle.putString("title", car.getItemName());
            bundle.putString("sectionName", "Featured Links");
            bundle.putBoolean("isBookmarked", car.isBookmarked());
            bundle.putBoolean("bookmarkable", true);

            bundle.putSerializable("carousel", car);
            bundle.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            listener.onResult(2, "webview", bundle);
        }
    }
}
