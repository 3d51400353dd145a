/*
 * Shows a dashboard web page in a WebView, with a bottom tab bar that picks which module to load.
 * Each tab builds a URL from the user's company plus a module id, then POSTs the user's email and
 * password as a form to it. The same URL is kept in dashboardUrl so the redirect handler can post
 * again when the page sends the WebView to an auth.aspx page. A star menu item adds or removes an
 * "Apps" bookmark in the local greenDAO store. onCreateView must set up the WebView before the
 * bottom menu, because setupBottomMenu loads the first tab straight away.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.App;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.BottomMenuBuilder;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.StringUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DashboardFragment extends BaseFragment {


    /**
     * Starts as a fresh App made in setupBottomMenu; markBookmarkedApp replaces it with the stored
     * App when a matching bookmark exists, so removing a bookmark acts on that stored object.
     */
    private App app;
    /**
     * Set to false in onCreateView, set by markBookmarkedApp from the database, and flipped after
     * every star toggle.
     */
    private boolean bookmarked;
    /**
     * Primary key of the bookmark row, from the query in markBookmarkedApp or from insert;
     * deleteByKey uses it to remove the bookmark.
     */
    private Long bookmarkId;

    /**
     * The tab shown in the clicked color; a new click puts it back to the normal red first.
     */
    private View selectedButton;

    /**
     * Last URL posted to; shouldOverrideUrlLoading posts to it again, so the re-login returns to
     * the module that was on screen.
     */
    private String dashboardUrl;
    /**
     * Maps each tab label to its module id; LinkedHashMap keeps insertion order, so tab index 0 is
     * always "Hot".
     */
    private Map<String, String> bottomMenuItems;
    private WebView webView;

    private Activity activity;

    /**
     * Set up the web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView(View v){
        // Must run before setupBottomMenu, which posts through this WebView.
        webView = v.findViewById(R.id.webView1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress can still arrive after the fragment leaves its activity, so updates
                // stop once it is no longer added.
                if(!isAdded())
                    return;
                ActionBar bar = ((MainActivity) activity).getSupportActionBar();
                if(bar != null) {
                    // Progress is written both to the bar title and to the custom view's title
                    // TextView; at 100 only the custom TextView goes back to the application's
                    // page title.
                    bar.setTitle("Loading... " + progress + "%");
                    TextView tv = bar.getCustomView().findViewById(R.id.title);
                    tv.setText("Loading... " + progress + "%");
                    if (progress == 100) {
                        tv.setText(((MyApplication) activity.getApplication()).getPageTitle());
                    }
                }
            }
        });

        webView.setWebViewClient(
                new WebViewClient() {
                    /**
                     * When the page redirects to the authentication AspX, post the login data again
                     */
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();

                        if(FileHelper.isOnline(getContext())) {
                            // Case-insensitive check, so ".../Auth.aspx" also matches; credentials
                            // are posted to dashboardUrl instead, and returning true stops the
                            // WebView from loading the auth page itself.
                            if (url.toLowerCase().contains("auth.aspx")) {

                                String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) +
                                        "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                                        "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
                                webView.postUrl(dashboardUrl, postData.getBytes());
                                return true;
                            }

                            // Any other URL is left for the WebView to load normally.
                            return false;
                        }
                        // When offline, every navigation is cancelled and the offline dialog is
                        // shown instead.
                        FileHelper.showOfflineDialog(getContext());
                        return true;
                    }
                }
        );
    }

    public static DashboardFragment newInstance() {

        Bundle args = new Bundle();

        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracks the screen opening with an empty module; each tab click tracks again with its
        // module id.
        UsageTracker.trackUsage("Executive Dashboard", "");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_star, menu);
        MenuItem starItem = menu.findItem(R.id.action_star);
        // The menu resource supplies the default icon; the filled star is set only when bookmarked
        // is true as the menu is built.
        if(bookmarked) {
            starItem.setIcon(R.drawable.ic_star);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_roadmap, container, false);
        activity = getActivity();

        // Cleared so that markBookmarkedApp alone decides the state from the database.
        bookmarked = false;

        configWebView(v);

        // The host is assumed to be a MainActivity; the cast fails for any other activity.
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if(actionBar != null) {
            TextView tv = actionBar.getCustomView().findViewById(R.id.title);
            tv.setText(((MyApplication) activity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(),
                    R.color.atos_dashboard_red, null));
            actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.atos_dashboard_red, null));
        }

        // Order matters: setupBottomMenu makes a new App, then markBookmarkedApp may swap in the
        // stored one and its id; the reverse order would drop the bookmark match.
        setupBottomMenu(v);
        markBookmarkedApp();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Show dialog depending what action was done
        int itemId = item.getItemId();
        // When offline, neither the star nor the feedback item acts, but the call still reaches
        // super.
        if(!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else {
            if (itemId == R.id.action_star) {
                if (bookmarked) {
                    item.setIcon(R.drawable.ic_star_border);
                    app.setBookmarked(false);

                    // Removes the row by the id found at load time or returned by the last insert.
                    MyApplication.getDaoSession().getBookmarkDao().deleteByKey(bookmarkId);

                    Toast.makeText(getActivity(), app.getTitle() + " Removed from bookmarks",
                            Toast.LENGTH_LONG).show();
                } else {
                    item.setIcon(R.drawable.ic_star);
                    app.setBookmarked(true);

                    Bookmark bookmark = new Bookmark(app.getTitle(), "Apps", app);
                    // insert returns the new row id, which is kept in the field and on the App so
                    // a later toggle can delete it.
                    app.setBookmarkId(bookmarkId = MyApplication.getDaoSession().getBookmarkDao().insert(bookmark));

                    Toast.makeText(getActivity(), app.getTitle() + " added to bookmarks",
                            Toast.LENGTH_LONG).show();
                }
                // Flipped after either branch so the next tap does the opposite.
                bookmarked = !bookmarked;
            } else if (itemId == R.id.action_feedback) {
                DialogFragment feedbackFragment = FeedbackDialog.newInstance("Executive",
                        activity.getTitle().toString());
                // Without a fragment manager (the fragment is not attached) the dialog is not
                // shown.
                if (getFragmentManager() != null) {
                    feedbackFragment.show(getFragmentManager(), "FeedbackDialogCV");
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mark the executive dashboard as a bookmark if it was added as a bookmark
     */
    private void markBookmarkedApp(){
        QueryBuilder<Bookmark> qb =
                MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        // Only "Apps" bookmarks are read, and each stored object is cast to App.
        qb.where(BookmarkDao.Properties.Category.eq("Apps"));

        List<Bookmark> bookmarks =  qb.list();

        for( int i=0; bookmarks != null && i<bookmarks.size(); i++) {
            App appBook = (App)bookmarks.get(i).getObj();
            // contentEquals is case-sensitive; if several bookmarks match, the last one in the
            // list sets app and bookmarkId.
            if (appBook.getTitle().contentEquals("Executive dashboard")) {
                bookmarked = true;
                app = appBook;
                bookmarkId = bookmarks.get(i).getId();
            }
        }
    }

    private class BottomMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Each tab holds its label under the tag "titleView"; that text is the key into
            // bottomMenuItems.
            TextView textView = view.findViewWithTag("titleView");

            //reset the previously selected button
            if(selectedButton != null)
                selectedButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                    R.color.atos_dashboard_red, null));
            view.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                    R.color.atos_dashboard_red_clicked, null));
            selectedButton = view;

            String moduleId;
            String userCompany;
            String url;

            moduleId = bottomMenuItems.get(textView.getText().toString());
            userCompany = User.getInstance().getCompany();
            // Example: company "C" and label "Transform" give module "transformation" and the URL
            // "C/ExecutiveDashBoard.aspx?name=transformation&lng=EN".
            url = userCompany + "/ExecutiveDashBoard.aspx?name="+moduleId+"&lng=EN";

            UsageTracker.trackUsage("Executive Dashboard", moduleId);

            // Stored so a later auth redirect posts again to this module.
            dashboardUrl = url;

            // Form body holds the URL-encoded email, the password, and the email again as
            // userLogin.
            String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) +
                    "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                    "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
            webView.postUrl(dashboardUrl, postData.getBytes());
        }
    }

    private void setupBottomMenu(View v){
        app = new App();
        app.setTitle(getString(R.string.executive_dashboard_title));
        ArrayList<String> items;
        ArrayList<String> icons;

        LinearLayout bottomMenuLayout = v.findViewById(R.id.bottom_menu);
        bottomMenuLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.atos_dashboard_red, null));
        // Tab labels in display order; moduleIcons below uses the same keys.
        bottomMenuItems = new LinkedHashMap<>();
        bottomMenuItems.put("Hot", "hot");
        bottomMenuItems.put("MHFI", "mhfi");
        bottomMenuItems.put("MHE", "mhe");
        bottomMenuItems.put("Transform", "transformation");
        bottomMenuItems.put("CSL", "csl");

        Map<String, String> moduleIcons = new LinkedHashMap<>();
        moduleIcons.put("Hot", "fa-sun-o");
        moduleIcons.put("MHFI", "fa-plane");
        moduleIcons.put("MHE", "fa-plane");
        moduleIcons.put("Transform", "fa-retweet");
        moduleIcons.put("CSL", "fa-table");

        items = new ArrayList<>();
        icons = new ArrayList<>();

        // Building both lists from one iteration keeps items and icons index-aligned for addTabs.
        for (Map.Entry<String, String> entry : bottomMenuItems.entrySet()) {
            String key = entry.getKey();
            items.add(key);
            icons.add(moduleIcons.get(key));
        }

        // Holders for all five tabs are created before addTabs fills them.
        BottomMenuBuilder.createTabHolders(getActivity(), bottomMenuLayout, items.size());

        BottomMenuBuilder.addTabs(getActivity(), bottomMenuLayout, new BottomMenuClickListener(),
            items, icons);

        // The first holder, found by its tag, starts highlighted to match the module loaded below.
        selectedButton = bottomMenuLayout.findViewWithTag("bot_layout_holder_0");
        selectedButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.atos_dashboard_red_clicked, null));

        // The first label, "Hot", maps to module "hot", which is the page loaded when the view
        // opens.
        String moduleId = bottomMenuItems.get(items.get(0));
        String userCompany = User.getInstance().getCompany();
        dashboardUrl = userCompany + "/ExecutiveDashBoard.aspx?name="+moduleId+"&lng=EN";

        String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) +
                "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
        webView.postUrl(dashboardUrl, postData.getBytes());

        bottomMenuLayout.invalidate();
    }
}
