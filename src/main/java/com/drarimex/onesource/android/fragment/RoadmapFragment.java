/*
 * Shows a company roadmap page in a WebView with one bottom-menu tab per roadmap category. When
 * the action bar exists, onCreateView fetches the categories; the response builds the tabs,
 * highlights the first one and POSTs the stored user email and password to that category's
 * Roadmaps.aspx URL. Tapping a tab moves the highlight and posts to that tab's URL. roadmapUrl
 * holds the last URL posted, and the WebViewClient reuses it when the page navigates to an
 * auth.aspx address. selectedView tracks the highlighted tab so the next click can restore its
 * normal color.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoadmapFragment extends BaseFragment {

    private WebView webView;
    /**
     * Built from the user's company value plus "/Roadmaps.aspx?name=<category>&lng=EN"; null until
     * the categories response or a tab click sets it.
     */
    private String roadmapUrl;
    private LinearLayout bottomMenu;
    /**
     * Captured in onCreateView; the callbacks below use it and cast it to MainActivity to reach
     * the action bar.
     */
    private Activity activity;
    //The bottom menu item that is currently highlighted
    private View selectedView;

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView(View view) {

        webView = view.findViewById(R.id.webView1);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                String urlString = request.getUrl().toString();
                if(FileHelper.isOnline(getContext())){
                    if (urlString.toLowerCase().contains("auth.aspx")) {
                        // Each value is URL-encoded so characters such as & or = in the password
                        // do not break the form body; the email is sent both as email and as
                        // userLogin.
                        String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) + "&userPassword="
                                + StringUtils.urlEncode(User.getInstance().getPasswd()) + "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());

                        // Posts to roadmapUrl rather than the requested auth URL, so the user ends
                        // up on the current category page.
                        webView.postUrl(roadmapUrl, postData.getBytes());
                        return true;
                    }
                } else{
                    FileHelper.showOfflineDialog(getContext());
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress can be reported after the fragment is detached; isAdded keeps the stale
                // activity from being used.
                if (isAdded()) {
                    ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
                    if (actionBar != null) {
                        // Progress 42 shows "Loading... 42%"; at 100 the page title from
                        // MyApplication replaces it.
                        String loadingText = "Loading... " + progress + "%";
                        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(loadingText);

                        if (progress == 100) {
                            ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) activity.getApplication()).getPageTitle());
                        }
                    }
                }
            }
        });
    }

    public RoadmapFragment() {
        // Required empty public constructor
    }

    public static RoadmapFragment newInstance() {
        RoadmapFragment fragment = new RoadmapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roadmap, container, false);
        activity=getActivity();

        configWebView(view);

        bottomMenu = view.findViewById(R.id.bottom_menu);
        // The tab strip takes the app's configured color, the same one used for the action bar
        // below.
        bottomMenu.setBackgroundColor(AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor()));

        ActionBar bar = ((MainActivity) activity).getSupportActionBar();

        // The categories request is made only inside this branch, so without an action bar no tabs
        // or page are ever loaded.
        if (bar != null) {
            /*Set up the title and colours of the custom action bar*/
            ((TextView) bar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) activity.getApplication()).getPageTitle());
            bar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            bar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor())));

            Call<CategoryResponse> categoriesCall = MainClient.getRoadMapCategories();
            categoriesCall.enqueue(new Callback<CategoryResponse>() {
                @Override
                public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                    // The response may arrive after the user has left; returning avoids touching
                    // detached views.
                    if (!isAdded())
                        return;
                    // An empty table is also sent to onFailure, since there would be no first tab
                    // to select and load.
                    if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) { //each category becomes a bottom menu button
                        ArrayList<String> buttonsText = new ArrayList<>();
                        ArrayList<String> iconsAwesome = new ArrayList<>();
                        for (Category category: response.body().getTable()){
                            buttonsText.add(category.getName());
                            iconsAwesome.add(category.getFontAwesomeIcon());
                        }
                        // Creates one holder per category, then fills them with tabs; the holder
                        // tagged "bot_layout_holder_0" becomes the initially highlighted view.
                        BottomMenuBuilder.createTabHolders(getActivity(), bottomMenu, buttonsText.size());
                        BottomMenuBuilder.addTabs(getActivity(), bottomMenu, new CategoryClickListener(), buttonsText, iconsAwesome);
                        selectedView = bottomMenu.findViewWithTag("bot_layout_holder_" + 0);
                        // The highlight is a darkened form of the app color; CategoryClickListener
                        // puts the plain color back on the previously highlighted view.
                        selectedView.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()));
                        // Any + produced by encoding is turned into %20 for the query string, as
                        // in the tab click path.
                        String firstCategory = StringUtils.urlEncode(buttonsText.get(0)).replace("+","%20");
                        roadmapUrl = User.getInstance().getCompany() + "/Roadmaps.aspx?name=" + firstCategory + "&lng=EN";
                        UsageTracker.trackUsage("Roadmap", firstCategory);
                        String postData = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) + "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) + "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
                        webView.postUrl(roadmapUrl, postData.getBytes());
                        bottomMenu.invalidate();
                    } else
                        onFailure(call, new Throwable("Empty table"));
                }

                @Override
                public void onFailure(Call<CategoryResponse> call, Throwable t) {
                    // An error dialog is shown only when checkConnection passes.
                    if (FileHelper.checkConnection(activity))
                        DialogUtils.showErrorDialog(activity);
                }
            });
        }

        return view;
    }

    /**
     * Handles taps on category tabs: restores the previous tab's color, darkens the tapped one,
     * then loads that category's page with the same POST body as the first load.
     */
    private class CategoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v){
            // The tapped view must contain a TextView tagged "titleView"; its text is the category
            // name placed in the URL.
            TextView titleView = v.findViewWithTag("titleView");
            if(selectedView!=null)
                selectedView.setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            v.setBackgroundColor(AppUtils.parseDarkenedColor(((MyApplication) activity.getApplication()).getColor()));
            selectedView=v;
            try{
                // URLEncoder form-encodes spaces as +, so "Cloud Services" becomes
                // "Cloud+Services" and then "Cloud%20Services" after the replace below.
                String catName = URLEncoder.encode(titleView.getText().toString(), "UTF-8");
                catName = catName.replace("+","%20");
                roadmapUrl = User.getInstance().getCompany() + "/Roadmaps.aspx?name=" + catName + "&lng=EN";
                String postData = "email="+URLEncoder.encode(User.getInstance().getEmail(), "UTF-8")+"&userPassword="
                        +URLEncoder.encode(User.getInstance().getPasswd(), "UTF-8")+"&userLogin="+URLEncoder.encode(User.getInstance().getEmail(), "UTF-8");
                webView.postUrl(roadmapUrl, postData.getBytes());
                // Tracked with the encoded name, as the first-load call also passes the encoded
                // name.
                UsageTracker.trackUsage("Roadmap", catName);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
    }
}
