/*
 * Fetches a carousel's items from the server, lists them in a horizontal strip and renders the
 * selected item in a WebView below it. onCreateView sets things up in order: the progress dialog
 * and activity, then the strip and its adapter, then the WebView, and only then requests the
 * items. The response fills categories and the adapter and auto-selects the first item.
 * carouselItemClicked chooses per item between inline HTML, a stub page whose button calls openPdf
 * or playYoutubeUrl through the JavaScript bridge, or loading the link with the user's login
 * fields; categories, oldurl and the WebView are shared across these callbacks.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.Carousel;
import com.drarimex.onesource.android.model.SPConfig;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.CarouselResponse;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.carousel.CarouselAdapter;
import com.drarimex.onesource.android.ui.carousel.HorizontialListView;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.google.android.youtube.player.YouTubePlayer;
import com.thefinestartist.ytpa.YouTubePlayerActivity;
import com.thefinestartist.ytpa.enums.Orientation;
import com.thefinestartist.ytpa.utils.YouTubeUrlParser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarouselFragment extends BaseFragment {

    /**
     * Blanks the WebView on any broadcast it receives; it is registered for "backPressed" in
     * onCreateView and unregistered in onDestroyView.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
        }
    };
    private ViewGroup serviceCarouselHolder;
    private CarouselAdapter serviceAdapter;
    private WebView webView;
    private String title;
    private String carouselId;
    /**
     * Must hold the same items in the same order as serviceAdapter, because carouselItemClicked
     * reads both with the same position.
     */
    private ArrayList<Carousel> categories;
    private ProgressDialog loading;
    /**
     * Last resolved link URL, saved before login parameters are appended; the WebViewClient posts
     * the login back to it when a page redirects to auth.aspx.
     */
    private String oldurl;
    private Activity mActivity;
    /**
     * Host activity cast to ResultListener, held only between onAttach and onDetach.
     */
    private ResultListener mCallback;

    /**
     * Needs serviceCarouselHolder set first. The row is inflated without a parent so that it can
     * be appended to the holder, and item clicks open the item with first=false.
     */
    @SuppressLint("InflateParams")
    private CarouselAdapter addServiceCarousel(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.scrollcarousel, null);
        view.setTag("carousel");

        CarouselAdapter serviceAdapter = new CarouselAdapter(getActivity());

        HorizontialListView carouselListView = view
                .findViewById(R.id.carousel_list);
        // Replaces the layout id, so after this the list can only be found by carousel_feed_pager.
        carouselListView.setId(R.id.carousel_feed_pager);
        carouselListView.setAdapter(serviceAdapter);
        carouselListView.setOnItemClickListener((parent, itemView, position, id) ->
                carouselItemClicked(position, false));

        serviceCarouselHolder.addView(view);

        return serviceAdapter;
    }

    /**
     * Because && binds tighter than ||, the link branch runs when linkUrl is non-null and either
     * content is empty or linkUrl is non-empty. Examples: content "<p>x</p>" with linkUrl "" shows
     * the content, and content null with linkUrl "" takes the link branch. A null linkUrl always
     * shows content.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void carouselItemClicked(int position, boolean first) {
        // Every exit path dismisses the dialog before returning, and WebView loads run
        // asynchronously, so it covers only this setup and not the page load.
        loading.show();
        title = serviceAdapter.getCarousel(position).getItemName();
        UsageTracker.trackUsage("Carousel", serviceAdapter.getCarousel(position).getItemName());
        String content = categories.get(position).getContent();
        if ((content == null || content.length() == 0) && categories.get(position).getLinkUrl() != null ||
                (categories.get(position).getLinkUrl() != null && categories.get(position).getLinkUrl().length() > 0)) {
            String linkUrl = categories.get(position).getLinkUrl();
            // The test is case-sensitive and on the end of the string, so "a.PDF" or "a.pdf?v=1"
            // falls through to the branches below.
            if (linkUrl.endsWith(".pdf")) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // Exposes this fragment to page scripts as "Carousel", so the button's onclick can
                // reach the @JavascriptInterface methods openPdf and playYoutubeUrl.
                webView.addJavascriptInterface(this, "Carousel");
                String data = "<div style=\"text-align:center;width:100%;margin-top:25px;\">" + categories.get(position).getItemName() +
                        "</div><br><div onclick=\"Carousel.openPdf('" + linkUrl + "');\" " +
                        "style=\"width:150px;text-align:center;margin-top:25px;background-color:black;color:white;padding-top:15px;padding-bottom:15px;margin: 0 auto;\">Open PDF</div>";
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                // first is true only for the automatic display of item 0 after loading, which
                // shows the stub page without opening the PDF; a user click opens it at once.
                if (!first) {
                    openPdf(linkUrl);
                }
            } else if (linkUrl.contains("youtube.com")) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(this, "Carousel");
                String data = "<div style=\"text-align:center;width:100%;margin-top:25px;\">" + categories.get(position).getItemName() +
                        "</div><br><div onclick=\"Carousel.playYoutubeUrl('" + linkUrl + "');\" " +
                        "style=\"width:150px;text-align:center;margin-top:25px;background-color:black;color:white;padding-top:15px;padding-bottom:15px;margin: 0 auto;\">Play video</div>";
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                if (!first) {
                    playYoutubeUrl(linkUrl);
                }
            } else {
                // Form-encoded login fields, sent as a query string for files or as a POST body
                // for pages on the company host.
                String params = "email=" + Uri.encode(User.getInstance().getEmail()) + "&userPassword=" + Uri.encode(User.getInstance().getPasswd()) + "&userLogin=" + Uri.encode(User.getInstance().getEmail()) + "&token=" + Uri.encode(User.getInstance().getToken());
                if (!linkUrl.contains("//") && (User.getInstance().getCompany() == null || !linkUrl.contains(User.getInstance().getCompany()))) {
                    linkUrl = User.getInstance().getCompany() + linkUrl;
                }
                oldurl = linkUrl;
                String lowerUrl = linkUrl.toLowerCase();
                // Links to other hosts load plainly, with no login fields attached.
                if (!WebViewFragment.isCompanyHost(linkUrl)) {
                    webView.loadUrl(linkUrl);
                } else if (lowerUrl.contains(".pptx") || lowerUrl.contains(".ppt") || lowerUrl.contains(".doc") || lowerUrl.contains(".docx") || lowerUrl.contains(".xls") || lowerUrl.contains(".xlsx") || lowerUrl.contains(".pdf") || lowerUrl.contains(".zip") || lowerUrl.contains(".jpg") || lowerUrl.contains(".png") || lowerUrl.contains(".gif")) {
                    if (linkUrl.contains("?")) {
                        linkUrl = linkUrl + "&" + params;
                    } else {
                        linkUrl = linkUrl + "?" + params;
                    }
                    webView.loadUrl(linkUrl);
                } else {
                    // Remaining company pages get the fields as a POST body. This path returns
                    // early, so the dialog is dismissed here.
                    webView.postUrl(linkUrl, params.getBytes());
                    loading.dismiss();
                    return;
                }
            }
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
        loading.dismiss();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView(View view) {
        webView = view.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress callbacks can arrive after the fragment is detached, when mActivity and
                // the action bar are no longer valid for it.
                if (!isAdded()) {
                    return;
                }
                ActionBar actionBar = ((MainActivity) mActivity).getSupportActionBar();
                if (actionBar != null) {
                    // Shows "Loading... n%" in the custom title while loading. At 100 it restores
                    // the app's page title, and for URLs that start with the given report prefix
                    // it injects a script through jQuery's $.getScript, which works only if the
                    // page has loaded jQuery.
                    if (progress == 100) {
                        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) mActivity.getApplication()).getPageTitle());
                        if (webView.getUrl().indexOf("https://app.powerbi.com/view") == 0) {
                            webView.loadUrl(
                                    "javascript:$.getScript(\"https://portal.example/js/SpotFireReformat.js\");");
                        }
                    } else
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText("Loading... " + progress + "%");
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (FileHelper.isOnline(getContext())) {
                    if (url.toLowerCase().contains("auth.aspx") && WebViewFragment.isCompanyHost(oldurl)) {
                        String post = "email=" + Uri.encode(User.getInstance().getEmail()) + "&userPassword=" + Uri.encode(User.getInstance().getPasswd()) + "&userLogin=" + Uri.encode(User.getInstance().getEmail());
                        view.postUrl(oldurl, post.getBytes());
                    }
                    return false;
                } else {
                    FileHelper.showOfflineDialog(getContext());
                    return true;
                }
            }
        });
    }

    /**
     * Shows a loading toast, then passes the URL and any credentials to UsageTracker.openFile.
     */
    private void downloadFile(String linkUrl, String login, String password) {
        Toast.makeText(getActivity(), getResources().getString(R.string.document_loading), Toast.LENGTH_SHORT).show();
        UsageTracker.openFile(getActivity(), new CarouselFragmentListener(this), linkUrl, login, password);
    }

    public static CarouselFragment newInstance() {
        return new CarouselFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement ResultListener; otherwise attaching fails with a
            // ClassCastException carrying the context in its message.
            mCallback = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        setHasOptionsMenu(true);

        // Without arguments carouselId stays null and is passed as is to getCarouselContent. The
        // usage event below is recorded as "Overview" on every create, whatever the title.
        if (args != null) {
            title = args.getString("title");
            carouselId = args.getString("carouselId");
        } else {
            title = "Overview";
        }
        UsageTracker.trackUsage("Carousel", "Overview");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carousel, container, false);

        // loading and mActivity must be set before configWebView and the request, because their
        // callbacks use both.
        loading = new ProgressDialog(getActivity());
        mActivity = getActivity();
        loading.setMessage("Loading");

        serviceCarouselHolder = rootView
                .findViewById(R.id.service_carousel_holder);
        serviceAdapter = addServiceCarousel(inflater);

        configWebView(rootView);

        ActionBar actionBar = ((MainActivity) mActivity).getSupportActionBar();
        // The request and the receiver registration both sit inside this check, so a missing
        // action bar means no items load and no broadcast is received.
        if (actionBar != null) {
            ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) mActivity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) mActivity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) mActivity.getApplication()).getColor())));
            // The request runs only while categories is null, so a later view for the same
            // instance does not fetch again.
            if (categories == null) {

                MainClient.getCarouselContent(carouselId).enqueue(new Callback<CarouselResponse>() {
                    @Override
                    public void onResponse(Call<CarouselResponse> call, Response<CarouselResponse> response) {
                        // A missing body or table goes down the failure path, which reports it as
                        // a load error.
                        if (response.body() == null || response.body().getTable() == null) {
                            onFailure(call, new Throwable());
                            return;
                        }

                        if (categories == null) {
                            categories = new ArrayList<>();
                        }
                        // Appends to the list, then replaces the adapter's items with the whole
                        // list so both stay in the same order.
                        categories.addAll(response.body().getTable());

                        serviceAdapter.clearItems();
                        serviceAdapter.addItems(categories);
                        serviceAdapter.notifyDataSetChanged();
                        if (!categories.isEmpty())
                            carouselItemClicked(0, true);
                    }

                    @Override
                    public void onFailure(Call<CarouselResponse> call, Throwable t) {
                        // checkConnection shows the offline dialog itself when there is no
                        // network, so exactly one dialog appears either way.
                        if (FileHelper.checkConnection(mActivity)) {
                            DialogUtils.showLoadErrorDialog(mActivity);
                        }
                    }
                });
            }
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, new IntentFilter("backPressed"));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While offline, any menu item only shows the offline dialog. The feedback dialog opens
        // only online and only while a fragment manager is available, and the super result is
        // returned in every case.
        if (!FileHelper.isOnline(mActivity)) {
            FileHelper.showOfflineDialog(mActivity);
        } else {
            if (item.getItemId() == R.id.action_feedback) {
                DialogFragment feedbackDialog = FeedbackDialog.newInstance("Carousel", title);
                if (getFragmentManager() != null)
                    feedbackDialog.show(getFragmentManager(), "FeedbackDialogCV");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @JavascriptInterface
    public void openPdf(String link) {

        // Links not starting with "http" are made absolute with the company prefix. The SharePoint
        // configuration is then fetched and its entries are compared, ignoring case, with the
        // link's host. For example, host "docs.example" matches an entry with urlContains
        // "DOCS.example" and downloads with that entry's login; with no match, an empty table or a
        // failed call, the file is opened without credentials.
        final String file = (link.startsWith("http")) ? link : User.getInstance().getCompany() + link;
        MainClient.getSharePointConfiguration().enqueue(new Callback<SPConfigResponse>() {
            @Override
            public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {

                if (response.body() == null || response.body().getTable() == null || response.body().getTable().size() <= 0) {
                    onFailure(call, new Throwable());
                    return;
                }

                for (SPConfig sp : response.body().getTable()) {
                    String urlContains = sp.getUrlContains();
                    if (urlContains.equalsIgnoreCase(Uri.parse(file).getHost())) {
                        downloadFile(file, sp.getLogin(), sp.getPassword());
                        return;
                    }
                }
                // no matching SharePoint configuration: download without credentials
                onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                downloadFile(file, null, null);
            }
        });
    }

    @JavascriptInterface
    public void playYoutubeUrl(String url) {
        // Extracts the video id from the URL and starts the player activity in a new task, with
        // automatic orientation, error handling, audio UI and fade animations.
        Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class)
                .putExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID, YouTubeUrlParser.getVideoId(url))
                .putExtra(YouTubePlayerActivity.EXTRA_PLAYER_STYLE, YouTubePlayer.PlayerStyle.DEFAULT)
                .putExtra(YouTubePlayerActivity.EXTRA_ORIENTATION, Orientation.AUTO)
                .putExtra(YouTubePlayerActivity.EXTRA_SHOW_AUDIO_UI, true)
                .putExtra(YouTubePlayerActivity.EXTRA_HANDLE_ERROR, true)
                .putExtra(YouTubePlayerActivity.EXTRA_ANIM_ENTER, R.anim.abc_fade_in)
                .putExtra(YouTubePlayerActivity.EXTRA_ANIM_EXIT, R.anim.abc_fade_out)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
