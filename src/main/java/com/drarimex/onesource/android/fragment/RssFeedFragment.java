/*
 * Shows news items from an RSS endpoint in a two-column grid, with a horizontal row of source
 * chips, "All" first, that filter it. loadFeed fetches the feed, rebuilds news and the ordered
 * source list, and sorts news newest first. updateCategories then recreates the chips and clicks
 * the selected one, which builds a NewsAdapter over the matching items. Because the fragment is
 * retained, news, categories, selected and adapter survive while views are rebuilt; onResume
 * reuses them and reloads only when news is empty or a refresh was requested. Item taps go to the
 * host's ResultListener as a web-view request.
 */
package com.drarimex.onesource.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.NewsAdapter;
import com.drarimex.onesource.android.model.NewsFeedItem;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.RSSResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.GridSpacingDecoration;
import com.drarimex.onesource.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RssFeedFragment extends BaseFragment implements NewsAdapter.OnNewsClickListener{
    private ResultListener listener;
    /**
     * All items from the last successful fetch, newest first; the "All" chip uses this list object
     * itself as its adapter data.
     */
    private ArrayList<SmallNews> news;
    private RecyclerView feedList;
    /**
     * Source names in order of first appearance, with "All" at index 0 after a fetch.
     */
    private List<String> categories;
    /**
     * Chip TextViews in the same order as categories, so an index in selected addresses both.
     */
    private List<View> categoryViews;
    private HorizontalScrollView categoryScrollView;
    private LinearLayout categoryLayout;
    private TextView noFeedsText;
    /**
     * Index of the chosen chip; -1 until the first fetch sets it to 0. updateCategories clicks the
     * chip at this index, so it must be in range when that runs.
     */
    private int selected = -1 ;
    private SwipeRefreshLayout swipeRefresh;
    private MainActivity activity;
    private boolean refreshRequested; //When true, the feed is reloaded on resume and the adapter is rebuilt
    private NewsAdapter adapter;

    public RssFeedFragment() {
        // Required empty public constructor
    }

    public static RssFeedFragment newInstance() {
        RssFeedFragment fragment = new RssFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        news = new ArrayList<>();
        categories = new ArrayList<>();
        // Keeps the lists, selection and adapter through configuration changes; onCreate does not
        // run again then, so news is not reset.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rss_feed, container, false);
        activity = (MainActivity) getActivity();
        // The action bar is restyled only when the caller passes isToolbar true; otherwise it is
        // left as the host set it.
        boolean isToolbar = getArguments() != null && getArguments().getBoolean("isToolbar", false);

        // Chips belong to the view hierarchy, so this list is recreated with each view even though
        // the fragment is retained.
        categoryViews = new ArrayList<>();
        noFeedsText = view.findViewById(R.id.tv_no_feeds);
        categoryScrollView = view.findViewById(R.id.hor_svID);
        categoryLayout = view.findViewById(R.id.my_inside_linear);
        categoryScrollView.setBackgroundColor(Color.TRANSPARENT);


        setupRecycler(view);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.atos_home_blue);
        setupRefresh();

        if (isToolbar) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                /*Set up the title and colours of the custom action bar*/
                ((TextView)actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication)activity.getApplication()).getPageTitle());
                // Uses the fixed home color resource instead of the app's configured color.
                actionBar.getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_home_blue, null));
                actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.atos_home_blue, null));
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Calls the activity's setNavigationEnabled(false) whenever news is already loaded.
        if(!news.isEmpty())
            activity.setNavigationEnabled(false);
        // Fetches on first display or after setRefreshRequested(true); otherwise the retained news
        // is shown.
        if( (news!=null && news.isEmpty()) || refreshRequested)
            loadFeed();

        // Chips are rebuilt on each resume because the view, and with it categoryLayout, may be
        // new.
        if (categories != null && !categories.isEmpty()) {
            updateCategories();
        }
        // Reapplies the selected look to the chosen chip.
        if(selected!=-1)
            selectCategory((TextView)categoryViews.get(selected));

    }


    /**
     * Recreates one chip per category, each tagged with its index. A chip click styles the chip,
     * stores its index in selected and installs a new NewsAdapter over either all news or the
     * items whose category equals the chip text. After the loop, the chip at selected is clicked
     * in code so the grid matches the selection.
     */
    private void updateCategories (){

        categoryViews.clear();
        categoryLayout.removeAllViews();

        for(int i=0; i<categories.size();i++){

            final String sourceText = categories.get(i);

            LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.template_textview_category, null);
            TextView categoryTitle = layout.findViewById(R.id.tv_category_title);
            categoryTitle.setText(sourceText);
            categoryViews.add(categoryTitle);
            categoryLayout.addView(layout);
            // Runs on every pass and restyles chip 0 as selected each time; the click at the end
            // sets the real selection.
            selectCategory((TextView)categoryViews.get(0));

            layout.setTag(i);
            layout.setOnClickListener(view -> {

                selectCategory((TextView) view.findViewById(R.id.tv_category_title));
                selected = (int) view.getTag();

                ArrayList<SmallNews> categoryNews = new ArrayList<>();

                // Example: the chip "Tech" keeps only items whose getCategory equals "Tech", in
                // their sorted order.
                if(!sourceText.equals("All")){
                    for(int j = 0; j < news.size(); j++)
                        if(news.get(j).getCategory().equals(sourceText)) {
                            categoryNews.add(news.get(j));
                        }
                } else {
                    // Uses the same list object as news, so the "All" adapter sees later changes
                    // to news.
                    categoryNews = news;
                }

                // A fresh adapter on each chip click replaces the previous one, and the field then
                // holds the filtered adapter.
                adapter = new NewsAdapter(categoryNews,this, activity);
                feedList.setAdapter(adapter);

            });
        }

        // selected must be a valid chip index here, because getChildAt returns null outside the
        // children; loadFeed clamps it before calling.
        categoryLayout.getChildAt(selected).performClick();
    }


    private void setupRefresh() {
        // Pull-to-refresh runs the same fetch as the first load.
        swipeRefresh.setOnRefreshListener(this::loadFeed);
    }

    private void loadFeed()
    {
        // Both response paths below turn the spinner off, unless the fragment is no longer added
        // when the result arrives.
        swipeRefresh.setRefreshing(true);

        Call<RSSResponse> rssCall = MainClient.getRSSContent();
        rssCall.enqueue(new Callback<RSSResponse>() {
            @Override
            public void onResponse(Call<RSSResponse> call, Response<RSSResponse> response) {
                if(!isAdded())
                    return;
                // On a missing body or table, news and chips are left as they were, and an error
                // dialog appears only if checkConnection passes.
                if(response.body()==null || response.body().getTable()==null)
                {
                    if(FileHelper.checkConnection(activity))
                        DialogUtils.showErrorDialog(activity);

                } else {
                    List<NewsFeedItem> feed = response.body().getTable();
                    // Both lists are rebuilt from scratch, so sources missing from the new feed
                    // lose their chips.
                    categories.clear();
                    news.clear();
                    categories.add("All");
                    for (NewsFeedItem newsFeedItem : feed)
                    {
                        news.add(newsFeedItem.toSmallNews());

                        // contains keeps sources in first-seen order: sources A, B, A give the
                        // chips All, A, B.
                        if(!categories.contains(newsFeedItem.getSource())) {
                            categories.add(newsFeedItem.getSource());
                            noFeedsText.setVisibility(View.GONE);
                        }
                    }

                    // Comparing second to first puts later dates before earlier ones; any pair
                    // with a null date compares as equal.
                    news.sort((first, second) -> {
                        if(second.getdDate()!=null && first.getdDate()!=null)
                            return second.getdDate().compareTo(first.getdDate());
                        return 0;
                    });

                    if(selected==-1 || selected>=categories.size()) // the chosen source may be gone from the refreshed feed
                        selected=0;
                    // The click performed inside updateCategories builds the adapter for the
                    // selected chip.
                    updateCategories();

                    categoryScrollView.scrollTo(0,0);
                    // Reattaches the adapter field, which that click has just replaced.
                    feedList.setAdapter(adapter);
                }
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<RSSResponse> call, Throwable t) {
                if(!isAdded())
                    return;
                swipeRefresh.setRefreshing(false);
                if(FileHelper.checkConnection(activity))
                    DialogUtils.showErrorDialog(activity);
            }
        });
    }


    /**
     * Resets every chip to the unselected style before marking the given one, so only one chip
     * looks selected.
     */
    private void selectCategory(TextView item) {


        resetCategoryStyles(categoryViews);

        item.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_category_selected, null));
        item.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));

    }


    private void resetCategoryStyles (List<View> items) {
        for (View it : items) {
            it.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_category, null));
            ((TextView)it).setTextColor(ResourcesCompat.getColor(getResources(), R.color.atos_home_blue, null));
        }
    }

    private void setupRecycler (View view) {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first item spans both columns and later items take one each: position 0
                // fills row one, and positions 1 and 2 share row two.
                return position == 0 ? 2 : 1;
            }
        });

        feedList = view.findViewById(R.id.rv_rss_feed);

        // Added each time a view is created; each view has a new RecyclerView, so decorations do
        // not pile up.
        feedList.addItemDecoration(new GridSpacingDecoration(activity));
        feedList.setLayoutManager(layoutManager);

        // A retained adapter is reused when the view is recreated; a new one over the full news
        // list is built only when none exists or a refresh is pending.
        if (adapter == null || refreshRequested) {
            adapter = new NewsAdapter(news, this, getContext());
        }

        feedList.setAdapter(adapter);
    }



    @Override
    public void onNewsClick(SmallNews item, int pos) {
        // Section rows are not openable.
        if(item.isSection())
            return;

        Bundle b = new Bundle();

        // A stored id is preferred, so the next screen can load content by id; only items without
        // one pass their link.
        if(item.getId()!=null)
            b.putLong("idToGetContentFrom", item.getId());
        else
            b.putString("link",item.getLink());

        b.putInt("pos", pos);
        b.putInt("type", 18);
        b.putString("title",item.getTitle());
        b.putString("sectionName","News Feeds");
        b.putBoolean("isBookmarked",item.isBookmarked());
        b.putBoolean("bookmarkable", true);
        b.putSerializable("news",item);
        // Passes a parsed color value rather than a resource id.
        b.putInt("color", AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor()));

        // Tells the receiving screen that the feed was shown inside HomeFragment.
        if(getParentFragment() instanceof HomeFragment)
            b.putBoolean("fromHome",true);

        // Uses the same code 2 and "webview" target as the reports list.
        listener.onResult(2, "webview", b);
    }

    //Sets whether the feed has to be reloaded
    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }
}
