/*
 * Shows a news list grouped under category headers, with a bottom bar of category tabs. On resume
 * with an empty list, it fetches the categories, builds the tab bar with an "All" tab first, then
 * requests the feed for that first tab. Tapping a tab cancels any pending feed request and
 * requests the tapped category. Each feed response replaces the list contents, inserts a header
 * item before the first item of each new category, sets icons from the category-to-icon map and
 * marks items found among stored "News Feed" bookmarks. The instance is retained, so these fields
 * survive configuration changes while the views are rebuilt.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.NewsFeedAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Category;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.CategoryResponse;
import com.drarimex.onesource.android.restclient.responses.NewsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.ListUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFeedFragment extends BaseFragment {

    private Activity activity;
    private NewsFeedAdapter newsAdapter;
    private ArrayList<SmallNews> newsItems;
    private LinearLayout categoryBar;
    /**
     * Tab view currently drawn in the darkened color; a tab click restores it to the base color
     * before highlighting the new tab.
     */
    private View selectedView;
    private ArrayList<String> categoryNames;
    private ArrayList<String> categoryIcons;
    /**
     * Category name to icon string, filled from the categories response; a name with no entry
     * yields a null icon in applyCategoryIcons.
     */
    private Map<String, String> iconByCategory;
    private ResultListener listener;
    /**
     * Tag of the last tapped tab, used by onResume to highlight the same tab again after the views
     * are rebuilt.
     */
    private String selectedCategory;
    /**
     * Pending feed request, kept so that the next tab click can cancel it.
     */
    private Call<NewsResponse> newsCall;

    public static NewsFeedFragment newInstance() {
        NewsFeedFragment fragment = new NewsFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ResultListener; any other host fails here with a
            // ClassCastException.
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsItems = new ArrayList<>();
        iconByCategory = new HashMap<>();
        // newsItems is handed to the adapter once and afterwards only changed in place (clear,
        // addAll, add), never reassigned, so notifyDataSetChanged is enough to refresh the list.
        newsAdapter = new NewsFeedAdapter(getActivity(), android.R.layout.simple_list_item_1, newsItems);
        categoryNames = new ArrayList<>();
        categoryIcons = new ArrayList<>();
        // Because the instance is retained, onCreate does not run again after a configuration
        // change and the loaded categories and items stay in memory for the next onCreateView.
        setRetainInstance(true);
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
        activity = getActivity();

        ListView newsList = view.findViewById(R.id.newsfeed_list);
        newsList.setOnItemClickListener((parentView, clickedView, position, id) -> {
            // The position is used as an index straight into newsItems, which includes the
            // inserted header items.
            SmallNews item = newsItems.get(position);
            if(item.isSection()){
                return;
            }
            Bundle b = new Bundle();
            // Items with no content are not opened.
            if (item.getContentLength() == 0) {
                return;
            }
            b.putLong("idToGetContentFrom", item.getId());
            b.putInt("pos", position);
            b.putInt("type", 6);
            b.putString("title", item.getTitle());
            b.putString("sectionName", "News Feeds");
            b.putBoolean("isBookmarked", item.isBookmarked());
            b.putBoolean("bookmarkable", true);
            b.putSerializable("news", item);
            b.putInt("color", AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            // The host receives the request through the listener together with the bundle built
            // above.
            listener.onResult(2, "webview", b);
        });
        newsList.setAdapter(newsAdapter);
        categoryBar = view.findViewById(R.id.bottom_menu);
        categoryBar.setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));

        // Setting toolbar and title
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            final TextView textView = actionBar.getCustomView().findViewById(R.id.title);
            textView.setText(((MyApplication)activity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor())));
        }

        // On the first creation the category list is still empty and this does nothing; after a
        // configuration change it rebuilds the tabs from the retained lists.
        buildCategoryBar();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else if (item.getItemId() == R.id.action_feedback) {
            // Create and show the dialog.
            DialogFragment newFragment = FeedbackDialog.newInstance("NewsFeed", activity.getTitle().toString());
            if (getFragmentManager() != null)
                newFragment.show(getFragmentManager(), "FeedbackDialogCV");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retrieve the list of categories available
        if (newsItems != null && newsItems.isEmpty()) {
            MainClient.getFeedCategories().enqueue(new Callback<CategoryResponse>() {
                @Override
                public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                    // The answer may arrive after the fragment is detached, and getResources below
                    // needs an attached fragment.
                    if (!isAdded())
                        return;
                    if (response.body() != null && response.body().getTable()!=null) {
                        // Fresh lists replace the old ones, with "All" always at index 0 so that
                        // tab i matches categoryNames index i.
                        categoryNames = new ArrayList<>();
                        categoryIcons = new ArrayList<>();

                        categoryNames.add("All");
                        categoryIcons.add(getResources().getString(R.string.fa_list));
                        for (Category category : response.body().getTable()) {
                            categoryNames.add(category.getName());
                            categoryIcons.add(category.getFontAwesomeIcon());
                            iconByCategory.put(category.getName(), category.getFontAwesomeIcon());
                        }
                        buildCategoryBar();
                        // The first feed request uses index 0, that is the "All" tab.
                        newsCall = MainClient.getNewsFeed(categoryNames.get(0));
                        newsCall.enqueue(newsCallback());
                    } else {
                        // A missing body or table is handled the same way as a network failure.
                        onFailure(call, new Throwable("Empty table"));
                    }
                }

                @Override
                public void onFailure(Call<CategoryResponse> call, Throwable t) {
                    // The error dialog appears only when FileHelper.checkConnection(activity)
                    // returns true; the request is not retried.
                    if (FileHelper.checkConnection(activity)) {
                        DialogUtils.showConnectionError(activity);
                    }
                }
            });
        }

        if(categoryBar != null) {
            // Views are rebuilt after a configuration change, so the highlighted tab is looked up
            // again by the retained tag.
            selectedView = categoryBar.findViewWithTag(selectedCategory);
            if(selectedView != null)
                selectedView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));
        }
    }

    private class CategoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (selectedView != null) {
                selectedView.setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            }
            v.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));
            selectedView = v;
            // The tag is remembered for re-highlighting, while the category sent to the server is
            // the tab's label text below.
            selectedCategory = (String) v.getTag();
            String category = ((TextView) v.findViewWithTag("titleView")).getText().toString();
            if (newsCall != null)
                newsCall.cancel(); // a slower answer for the category asked for before does not replace this one
            newsCall = MainClient.getNewsFeed(category);
            newsCall.enqueue(newsCallback());
        }
    }

    /**
     * A new callback is built for each request so that every enqueue gets its own instance.
     */
    private Callback<NewsResponse> newsCallback() {
        return new Callback<NewsResponse>() {
            @Override
            public void onResponse(Call<NewsResponse> call, Response<NewsResponse> response) {
                // The list is cleared before the body is checked, so a failed response leaves the
                // list empty.
                newsItems.clear();
                if (response.body()!=null && response.body().getTable()!=null) {
                    newsItems.addAll(response.body().getTable());
                    // Get news categories and insert a section header before each new one
                    ArrayList<String> sectionNames = new ArrayList<>();
                    // The size is read again on each pass because headers are inserted during the
                    // loop. Example with categories [A, A, B]: at i=0 A is new, so a header goes
                    // to index 0 giving [hA, A, A, B]; i=1 and i=2 are A, already seen; at i=3 B
                    // is new, giving [hA, A, A, hB, B]; i=4 is B, already seen.
                    for (int i = 0; i < newsItems.size(); i++) {
                        if (!ListUtils.contains(sectionNames, newsItems.get(i).getCategory())) {
                            sectionNames.add(newsItems.get(i).getCategory());
                            SmallNews n = new SmallNews(newsItems.get(i).getCategory(), null);
                            n.setIsSection(true);
                            newsItems.add(i, n);
                        }
                    }

                    newsAdapter.notifyDataSetChanged();
                    // Header items carry their category too, so they receive the same icon as
                    // their items.
                    applyCategoryIcons();
                    markBookmarks();
                } else {
                    onFailure(call, new Throwable("Empty table"));
                }
            }

            @Override
            public void onFailure(Call<NewsResponse> call, Throwable t) {
                // The adapter is refreshed so that the list cleared in onResponse shows as empty.
                if (FileHelper.checkConnection(activity)) {
                    newsAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Loads every bookmark stored under category "News Feed" and gives each matching non-header
     * item its bookmark id; the cost is bookmarks times items.
     */
    private void markBookmarks() {
        /* Mark as bookmarked */
        QueryBuilder<Bookmark> queryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        queryBuilder.where(BookmarkDao.Properties.Category.eq("News Feed"));
        List<Bookmark> list = queryBuilder.list();
        for (int j = 0; list != null && j < list.size(); ++j) {
            // Every "News Feed" bookmark is expected to store a SmallNews; any other stored object
            // makes this cast throw.
            SmallNews bookmarkedNews = (SmallNews) list.get(j).getObj();
            for (SmallNews sn : newsItems) {
                // Ids are compared by value with compareTo, so two boxed ids with the same number
                // match even when they are different objects.
                if (sn.getId() != null && bookmarkedNews.getId() != null && !sn.isSection() &&
                        bookmarkedNews.getId().compareTo(sn.getId()) == 0) {
                    sn.setBookmarkId(list.get(j).getId());
                }
            }
        }
        // Force media adapter refresh
        newsAdapter.notifyDataSetChanged();
        /* End of mark as bookmarked */
    }

    private void applyCategoryIcons(){
        // Does nothing until both categories and items are loaded, for example when the tab bar is
        // built before any feed has arrived.
        if (iconByCategory == null || iconByCategory.isEmpty()||newsItems == null || newsItems.isEmpty())
            return;
        for (SmallNews n : newsItems) {
            n.setIcon(iconByCategory.get(n.getCategory()));
        }
        if (newsAdapter!=null) newsAdapter.notifyDataSetChanged();
    }

    private void buildCategoryBar() {
        if (categoryNames != null && !categoryNames.isEmpty()) {
            // One holder is created per category name, then one tab per name with its icon at the
            // same index.
            BottomMenuBuilder.createTabHolders(getActivity(), categoryBar, categoryNames.size());
            BottomMenuBuilder.addTabs(getActivity(), categoryBar,
                    new CategoryClickListener(), categoryNames, categoryIcons);
            // With no earlier selection the first tab, "All", is highlighted; a selectedView kept
            // from an earlier view is used as it is and then looked up again in onResume.
            if(selectedView==null)
                selectedView = categoryBar.findViewWithTag("bot_layout_holder_0");
            selectedView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
            applyCategoryIcons();
            categoryBar.invalidate();
        }
    }

}
