/*
 * Shows timeline pages in a WebView, one per category, under a bottom tab bar of categories
 * fetched from the server. onCreateView configures the WebView, colours the action bar and bottom
 * menu with the app colour, and starts loading categories. When they arrive, the tabs are built,
 * the first is highlighted, and its page is opened with a POST of the user's email and password.
 * Tapping a tab moves the highlight, rebuilds timelineUrl and posts the same fields;
 * selectedCategory is shared with the feedback menu and usage tracking. The WebViewClient re-posts
 * to timelineUrl whenever navigation reaches an auth page, and blocks navigation while offline.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.Category;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.CategoryResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.StringUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoadmapFragment2 extends BaseFragment {
    /**
     * Set from getActivity in onCreateView; used by the menu handler and the network failure path.
     */
    private Context context;
    /**
     * Filled together with categoryIcons, with index i of each holding the same category; both are
     * null until categories load, which refreshLayout checks.
     */
    private ArrayList<String> categoryNames;
    private ArrayList<String> categoryIcons;
    private LinearLayout bottomMenu;
    /**
     * The tab holder currently shown darkened; it is reset to the plain colour when another tab is
     * tapped.
     */
    private View selectedView;
    /**
     * URL-encoded with spaces as %20, the same string used in timelineUrl and passed to feedback
     * and usage tracking; it is null before the first load.
     */
    private String selectedCategory;
    private WebView webView;
    /**
     * The page most recently posted to; the auth redirect handler posts here again.
     */
    private String timelineUrl;
    private String postBody;

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress can arrive after the fragment is detached, when getActivity would be
                // null, so updates happen only while it is added.
                if (isAdded()) {
                    final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText("Loading... " + progress + "%");
                    // Example: progress 40 shows "Loading... 40%", and at 100 the text is replaced
                    // with the page title from the application.
                    if (progress == 100) {
                        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) getActivity().getApplication()).getPageTitle());
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Offline: the dialog is shown and true cancels the navigation. Online and not an
                // auth page: false lets the WebView load the URL normally.
                if (FileHelper.isOnline(getContext())) {
                    // Example: a redirect to ".../Auth.aspx" matches after lowercasing, so instead
                    // of loading it the WebView posts the credentials to the current timelineUrl
                    // again, and true drops the original request.
                    if (url.toLowerCase().contains("auth.aspx")) {
                        String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) +
                                "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                                "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
                        view.postUrl(timelineUrl, postData.getBytes());
                        return true;
                    }
                } else {
                    FileHelper.showOfflineDialog(getContext());
                    return true;
                }
                return false;
            }
        });
    }

    public static RoadmapFragment2 newInstance() {
        RoadmapFragment2 fragment = new RoadmapFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the feedback item does
        // not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: configWebView needs webView found first, and refreshLayout needs
        // bottomMenu. On a first creation categoryNames is null, so refreshLayout only applies
        // colours. If the view is recreated while the fields survive, the tabs are rebuilt from
        // the old lists before loadCategories fetches again.
        View view = inflater.inflate(R.layout.fragment_roadmap, container, false);

        webView = view.findViewById(R.id.webView1);
        context = getActivity();

        configWebView();
        bottomMenu = view.findViewById(R.id.bottom_menu);
        refreshLayout();
        loadCategories();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Offline: any menu item shows the offline dialog. Online: only action_feedback opens
        // feedback, tagged "Timeline" with the current category.
        if (!FileHelper.isOnline(context)){
            FileHelper.showOfflineDialog(context);
        } else {
            if (item.getItemId() ==  R.id.action_feedback) {
                FeedbackDialog dialog = FeedbackDialog.newInstance("Timeline", selectedCategory);
                dialog.show(getFragmentManager(), "FeedbackDialogCV");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshLayout(){
        // The application colour is parsed here for the plain state; the selected tab uses the
        // darkened variant of the same colour.
        bottomMenu.setBackgroundColor(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
        final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) getActivity().getApplication()).getPageTitle());
        actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
        actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor())));
        if ((categoryNames != null) && (categoryIcons != null)){
            BottomMenuBuilder.createTabHolders(getActivity(), bottomMenu, categoryNames.size());
            BottomMenuBuilder.addTabs(getActivity(), bottomMenu, createCategoryClickListener(), categoryNames, categoryIcons);
            // Tabs are found by tag; holder 0 is the first category, which matches the first page
            // that loadCategories opens.
            selectedView = bottomMenu.findViewWithTag("bot_layout_holder_0");
            selectedView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
        }
        bottomMenu.invalidate();
    }

    private View.OnClickListener createCategoryClickListener(){
        return (v) -> {
            // Each tab holder contains a view tagged titleView whose text is the category name.
            TextView selectedText = v.findViewWithTag("titleView");
            if (selectedView != null) {
                selectedView.setBackgroundColor(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
            }
            v.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
            selectedView = v;

            // Any '+' from the encoder becomes %20. If urlEncode turns spaces into '+', as form
            // encoding does, "Road Map" becomes "Road+Map" and then "Road%20Map", giving company +
            // "/TimelinePage.aspx?name=Road%20Map&lng=EN".
            selectedCategory = StringUtils.urlEncode(selectedText.getText().toString()).replace("+", "%20");
            timelineUrl = User.getInstance().getCompany() + "/TimelinePage.aspx?name=" +  selectedCategory + "&lng=EN";
            String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) +
                    "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                    "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
            // Posting rather than loading sends the credentials as the form body of the page
            // request.
            webView.postUrl(timelineUrl, postData.getBytes());
            UsageTracker.trackUsage("TimeLine", selectedCategory);
        };
    }

    private void loadCategories() {
        Call<CategoryResponse> categoriesCall = MainClient.getTimelineCategories();
        categoriesCall.enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                // The response can arrive after the fragment has been removed; returning early
                // keeps it away from a detached view and a null activity.
                if (!isAdded())
                    return;
                // A null body, a null table or an empty table all go to onFailure, so at least one
                // category is guaranteed below, and get(0) is valid.
                if ((response.body() != null) && (response.body().getTable() != null) && (response.body().getTable().size() > 0)) {
                    // Fresh lists replace any from an earlier load, keeping names and icons
                    // aligned by index.
                    categoryNames = new ArrayList<>();
                    categoryIcons = new ArrayList<>();
                    ArrayList<Category> categories = (ArrayList<Category>) response.body().getTable();
                    for (Category category : categories) {
                        categoryNames.add(category.getName());
                        categoryIcons.add(category.getFontAwesomeIcon());
                    }
                    // Same tab-building steps as refreshLayout, followed by opening the first
                    // category's page.
                    BottomMenuBuilder.createTabHolders(getActivity(), bottomMenu, categoryNames.size());
                    BottomMenuBuilder.addTabs(getActivity(), bottomMenu, createCategoryClickListener(), categoryNames, categoryIcons);
                    selectedView = bottomMenu.findViewWithTag("bot_layout_holder_0");
                    selectedView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));

                    String categoryName = categoryNames.get(0);
                    categoryName = StringUtils.urlEncode(categoryName).replace("+", "%20");
                    selectedCategory = categoryName;

                    UsageTracker.trackUsage("TimeLine", selectedCategory);
                    timelineUrl = User.getInstance().getCompany() + "/TimelinePage.aspx?name=" +  categoryName + "&lng=EN";
                    postBody = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) + "&userPassword=" +
                            StringUtils.urlEncode(User.getInstance().getPasswd()) +
                            "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
                    webView.postUrl(timelineUrl, postBody.getBytes());
                    bottomMenu.invalidate();
                } else
                    onFailure(call, new Throwable("Empty table"));
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                // The error dialog appears only when checkConnection returns true, so a failure
                // while offline shows no network-error dialog from here; an empty table also lands
                // here.
                if (FileHelper.checkConnection(context)) {
                    DialogUtils.showNetworkErrorDialog(context);
                }
            }
        });
    }
}
