/*
 * Shows a horizontal carousel of featured links fetched from the server above a WebView, and opens
 * the chosen link in the WebView, as a downloaded PDF, or by handing it back to the calling
 * activity. onCreateView sets up the WebView and reads the arguments. loadData then fetches the
 * links, merges stored bookmarks into them, builds one carousel view per link and selects the item
 * at posSelected. selectItem highlights that view and calls carouselItemClicked, which routes the
 * link; PDF routes first fetch a server configuration table to pick credentials.
 * FeaturedWebViewClient injects fetched CSS and JavaScript, answers HTTP auth challenges from the
 * same table, and intercepts mail, dial and native-open links, while the star menu item toggles a
 * bookmark row shared by carousel and the featuredLinks entry at posSelected.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ComplementaryWebViewActivity;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.TabFeaturedActivity;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Carousel;
import com.drarimex.onesource.android.model.FeaturedLink;
import com.drarimex.onesource.android.model.SPConfig;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.LoginClient;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.FeaturedLinksResponse;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.FileUtil;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.drarimex.onesource.android.util.StringUtils;
import com.google.android.youtube.player.YouTubePlayer;
import com.thefinestartist.ytpa.YouTubePlayerActivity;
import com.thefinestartist.ytpa.enums.Orientation;
import com.thefinestartist.ytpa.utils.YouTubeUrlParser;

import okhttp3.ResponseBody;

import org.greenrobot.greendao.query.QueryBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retained across configuration changes (see onCreate), so its fields outlive the activity that
 * shows it; the WebView also exposes this instance to page scripts as Native, making openPdf and
 * playYoutubeUrl callable from JavaScript.
 */
public class TabFeaturedFragment extends Fragment {
    /**
     * Form body that sharepointConf URL-encodes with StringUtils.urlEncodeCharset and posts back
     * to the current page once, after both session cookies are present.
     */
    public static final String SHAREPOINT_POST_DATA = "username=CORP\\USERNAME&password=PASSWORD";
    private WebView webView;
    private ProgressDialog loading;
    /**
     * Guards the single scripted click on the connector page in sharepointConf; mFirstTimeCookie
     * below guards the single form post.
     */
    private boolean mFirstTime = true;
    private boolean mFirstTimeCookie = true;
    /**
     * Last link passed to loadLink, before any company prefix or query is added;
     * shouldOverrideUrlLoading reloads it when navigation reaches an auth.aspx page.
     */
    private String oldurl;
    private Context mContext;
    private Carousel carousel;
    /**
     * Current state of the star icon for the selected link; onOptionsItemSelected flips it and
     * onCreateOptionsMenu reads it when the menu is built.
     */
    private boolean isBookmarked;
    private String title;
    /**
     * Set true in onCreateView; loadViewParams returns before loading any content while it is
     * false.
     */
    private boolean reload;
    private Menu menu;
    /**
     * Sticky: once any page has received injected CSS or JS, every later page gets both, whatever
     * its query parameters.
     */
    private boolean injectCssJs = false;
    /**
     * Filled asynchronously by loadCssJsToInject and null until its response arrives, so pages
     * committed earlier get no injection.
     */
    private String cssToInject;
    private String jsToInject;
    private HorizontalScrollView mCarouselHSV;
    private LinearLayout mCarouselContentLL;
    private ArrayList<FeaturedLink> featuredLinks;
    /**
     * Index shared by featuredLinks and the carousel's child views, seeded from the "pos"
     * argument.
     */
    private int posSelected;
    private String sectionName;
    private String pdfLink;
    /**
     * Blanks the page when a local "backPressed" broadcast arrives; registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bundle) {
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
        }
    };

    /**
     * Mirrors the tapped FeaturedLink into a Carousel, the object that onOptionsItemSelected
     * stores as the bookmark payload, then syncs the star and routes the link.
     */
    private void carouselItemClicked(int pos) {
        posSelected = pos;
        FeaturedLink featuredLink = featuredLinks.get(pos);
        carousel = new Carousel();
        carousel.setId(featuredLink.getId().toString());
        carousel.setItemName(featuredLink.getTitle());
        carousel.setLinkUrl(featuredLink.getLink());
        carousel.setFontAwesomeIcon(featuredLink.getIcon());
        carousel.setInt_ShowOrder(Integer.toBinaryString(featuredLink.getShowOrder()));
        carousel.setLastUpdate(featuredLink.getLastUpdate());
        carousel.setBookmarkId(featuredLink.getBookmarkId());
        carousel.setBookmarked(featuredLink.isBookmarked());

        isBookmarked = carousel.isBookmarked();
        // menu is null until onCreateOptionsMenu has run; in that case the icon is set there from
        // isBookmarked instead.
        if (menu != null) {
            if (isBookmarked) {
                menu.findItem(R.id.action_star).setIcon(R.drawable.ic_star);
            } else
                menu.findItem(R.id.action_star).setIcon(R.drawable.ic_star_border);
        }
        title = featuredLinks.get(pos).getTitle();
        String link = featuredLinks.get(pos).getLink();

        // add the learning site's saved cookies to a link to that site
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies saved by sharepointConf for the learning site are replayed only when the link's
        // host matches case-insensitively; a relative link has no host and never matches.
        cookieManager.setAcceptCookie(true);
        if ("online.learnsite.example".equalsIgnoreCase(Uri.parse(link).getHost()))
            cookieManager.setCookie(link, SecurePrefs.getObject("cookiesInside", "", String.class));

        // Links naming one of these native sections are not shown here; they go back to the host
        // activity, which decides what to open.
        if (link.contains("Roadmaps") || link.contains("Timeline")
                || link.contains("ExecutiveDashBoard") || link.contains("ServiceCatalog")
                || link.contains("NATIVE_CAROUSEL") || link.contains("NATIVE_CONTACTS")
                || link.contains("NATIVE_DOCUMENTS") || link.contains("NATIVE_BOOKMARKS")
                || link.contains("NATIVE_APPS") || link.contains("NATIVE_REPORTS")
                || link.contains("NATIVE_NEWSFEED") || link.contains("NATIVE_NOTIFICATIONS")) {
            interactionWithMain(title, link, pos);
        } else {
            // Relative PDF paths are made absolute with the company base, e.g. "/docs/a.pdf"
            // becomes company + "/docs/a.pdf".
            if (link.endsWith(".pdf")) {
                UsageTracker.trackUsage("Featured Links", title);
                if (!link.startsWith("http")) {
                    pdfLink = User.getInstance().getCompany() + link;
                } else {
                    pdfLink = link;
                }
                downloadPdf(pdfLink);
            } else
                loadLink(featuredLinks.get(pos).getLink());
        }
    }

    /**
     * Configure webView to download and show pdf's
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        // JavaScript, DOM storage and mixed content are enabled because pages receive injected
        // scripts and call back through the Native interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress callbacks can arrive after the fragment is detached, when getActivity
                // would be null.
                if (isAdded()) {
                    ActionBar actionBar = ((TabFeaturedActivity) getActivity()).getSupportActionBar();
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText("Loading... " + progress + "%");
                    // At 100 percent the title switches from the progress text back to the decoded
                    // link title.
                    if (progress == 100) {
                        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(StringUtils.urlDecode(title));
                        // indexOf(...) == 0 means the URL starts with the report viewer prefix;
                        // such pages get an extra reformatting script loaded through jQuery's
                        // getScript.
                        if (webView.getUrl().indexOf("https://app.powerbi.com/view") == 0)
                            webView.loadUrl("javascript:$.getScript(\"https://scripts.example/js/SpotFireReformat.js\");");
                    }
                }
            }
        });

        webView.setDownloadListener(onDownloadStarted());
        webView.setWebViewClient(new FeaturedWebViewClient());
        webView.addJavascriptInterface(this, "Native");
    }

    /**
     * Shows a loading message and opens the file with the given credentials
     */
    private void downloadFile(String pdfLink, String login, String password) {
        // Credentials may be null, which is how downloadPdf opens a file with no login;
        // TabFeaturedListener receives the result.
        Toast.makeText(getActivity(), getResources().getString(R.string.document_loading), Toast.LENGTH_SHORT).show();
        UsageTracker.openFile(getActivity(), new TabFeaturedListener(this), pdfLink, login, password);
    }

    /**
     * Fetches the server configuration table to pick credentials by host, e.g. a URL on
     * "files.host" matches an entry whose getUrlContains is "FILES.HOST" and uses its login and
     * password. A null or empty table, or no matching entry, ends in onFailure, which opens the
     * file with no credentials.
     */
    private void downloadPdf(final String url) {
        Call<SPConfigResponse> call = MainClient.getSharePointConfiguration();
        call.enqueue(new Callback<SPConfigResponse>() {
            @Override
            public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
                if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                    List<SPConfig> table = response.body().getTable();
                    // SharedFiles PDFs skip the host lookup and open without credentials; this
                    // check is reached only when the table is non-empty.
                    if (url.contains("SharedFiles") && url.endsWith(".pdf")) {
                        downloadFile(url, null, null);
                        return;
                    }
                    // filter by sharepoint server
                    for (SPConfig sharepoint : table) {
                        if (sharepoint.getUrlContains().equalsIgnoreCase(Uri.parse(url).getHost())) {
                            downloadFile(url, sharepoint.getLogin(), sharepoint.getPassword());
                            return;
                        }
                    }
                }
                // Calling onFailure directly reuses its no-credentials path for every unmatched
                // case.
                onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                downloadFile(url, null, null);
            }
        });
    }

    private void initComponents(View v) {
        mCarouselHSV = v.findViewById(R.id.hsv_carousel);
        mCarouselContentLL = v.findViewById(R.id.ll_carousel_container);
        // The carousel stays hidden until loadData has received and built the links.
        mCarouselHSV.setVisibility(View.GONE);
    }

    /**
     * Returns the link to the host activity as result code 1 with title, link and pos extras, then
     * finishes it; the link itself is not loaded here.
     */
    private void interactionWithMain(String title, String link, int pos) {
        Intent result = new Intent();
        Bundle extras = new Bundle();

        extras.putString("title", title);
        extras.putString("link", link);
        extras.putInt("pos", pos);
        // Put them in the Intent
        result.putExtras(extras);

        getActivity().setResult(1, result);
        getActivity().finish();
    }

    /**
     * Builds a javascript: URL running a self-invoking function that appends the CSS text as a
     * style element in head, plus a viewport meta tag that fixes width to the device and turns off
     * user scaling.
     */
    private String javascriptInjectionCSS(String cssToInject) {
        String cssCode = "(function() {" +
                "var element = document.createElement(\"style\");" +
                "element.setAttribute(\"type\", \"text/css\");" +
                "element.appendChild(document.createTextNode(" +
                "\"" + cssToInject + "\"));" +
                "document.getElementsByTagName(\"head\")[0].appendChild(element);" +
                "var meta = document.createElement(\"meta\");" +
                "meta.setAttribute(\"name\", \"viewport\");" +
                "meta.setAttribute(\"content\", \"width=device-width, user-scalable=no\");" +
                "document.getElementsByTagName(\"head\")[0].appendChild(meta);" +
                "})()";

        return "javascript:" + cssCode;
    }

    /**
     * Configure horizontal carousel
     */
    @SuppressLint("InflateParams")
    private void loadCarouselFeaturedLinks() {
        // Views are added in list order, so child index i always corresponds to featuredLinks
        // index i; selectItem and resetItemsClicked depend on this.
        for (int i = 0; i < featuredLinks.size(); i++) {
            final FeaturedLink featuredLink = featuredLinks.get(i);
            View carouselItemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_featured_carousel, null);
            TextView fonticon = carouselItemView.findViewById(R.id.featured_link_icon);
            TextView text = carouselItemView.findViewById(R.id.featured_link_title);
            text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray_button, null));
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    "fontawesome-webfont.ttf");
            fonticon.setTypeface(font);
            fonticon.setTextSize(28);
            fonticon.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray, null));
            // Icon names become string resource names by swapping hyphens for underscores, e.g.
            // "fa-home" becomes "fa_home"; an unknown name yields 0 and the icon text stays empty.
            String icon = featuredLink.getIcon().replaceAll("-", "_");
            int iconResId = getActivity().getResources().getIdentifier(icon, "string", getActivity().getPackageName());
            if (iconResId != 0)
                fonticon.setText(getActivity().getResources().getString(iconResId));
            text.setText(featuredLink.getTitle());

            // A final copy of the loop index for the click lambda.
            final int index = i;
            carouselItemView.setOnClickListener(v -> selectItem(featuredLink, index));
            mCarouselContentLL.addView(carouselItemView);
        }
    }

    /**
     * Fetches the CSS and JS to inject into the pages
     */
    private void loadCssJsToInject() {
        // CSS and JS come from two independent requests; failures are silent and leave the fields
        // as they were, and onPageCommitVisible asks again when a field is still empty.
        Call<ResponseBody> cssCall = MainClient.getInjectCSS(LoginClient.getPortalUrl() + "web/inject/");
        cssCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        cssToInject = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                } else
                    onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        Call<ResponseBody> jsCall = MainClient.getInjectJS(LoginClient.getPortalUrl() + "web/inject/");
        jsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        jsToInject = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                } else
                    onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void loadData() {
        // A new list on every call, so a repeated load never appends to earlier results.
        featuredLinks = new ArrayList<>();
        Call<FeaturedLinksResponse> call = MainClient.getFeaturedLinks();
        call.enqueue(new Callback<FeaturedLinksResponse>() {
            @Override
            public void onResponse(Call<FeaturedLinksResponse> call, Response<FeaturedLinksResponse> response) {
                if (response.body() != null && response.body().getTable() != null) {
                    // Order matters: bookmarks are merged before the views are built, and the
                    // views must exist before selectItem reads the child at posSelected.
                    featuredLinks.addAll(response.body().getTable());
                    prepareBookmarkedFeaturedLinks();
                    loadCarouselFeaturedLinks();
                    mCarouselHSV.setVisibility(View.VISIBLE);
                    // Guards against a "pos" argument beyond the returned list, which would
                    // otherwise throw.
                    if (posSelected < featuredLinks.size())
                        selectItem(featuredLinks.get(posSelected), posSelected);
                } else
                    onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<FeaturedLinksResponse> call, Throwable t) {
                // The error dialog appears only when FileHelper.checkConnection returns true.
                if (FileHelper.checkConnection(mContext)) {
                    DialogUtils.showConnectionError(mContext);
                }
            }
        });
    }

    /*
     * Show link in the webView.
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadLink(String link) {
        // Can be reached from async callbacks after detachment, when getResources and the WebView
        // would no longer be usable.
        if (!isAdded())
            return;

        if (link.endsWith(".pdf")) {
            if (!link.startsWith("http")) {
                pdfLink = User.getInstance().getCompany() + link;
            } else {
                pdfLink = link;
            }

            downloadPdf(pdfLink);
            return;
        }

        // Form body with the current user's email, password, login and token, each value
        // percent-encoded with Uri.encode.
        String postData = "email=" + Uri.encode(User.getInstance().getEmail()) +
                "&userPassword=" + Uri.encode(User.getInstance().getPasswd()) +
                "&userLogin=" + Uri.encode(User.getInstance().getEmail()) + "&token=" + Uri.encode(User.getInstance().getToken());
        // Recorded before prefixing so the auth.aspx redirect in shouldOverrideUrlLoading reloads
        // the link as given.
        oldurl = link;

        // && binds tighter than ||, so this branch takes either a relative link, or an absolute
        // one that contains the company base and passes WebViewFragment.isCompanyHost.
        if (!link.startsWith("http") || User.getInstance().getCompany() != null
                && link.contains(User.getInstance().getCompany()) && WebViewFragment.isCompanyHost(link)) {
            // Only relative links lack the company base, so only they are prefixed here.
            if (User.getInstance().getCompany() == null || !link.contains(User.getInstance().getCompany())) {
                link = User.getInstance().getCompany() + link;
            }

            // Document and image links are fetched with GET, so the form fields ride in the query
            // string, e.g. ".../a.xlsx?v=2" becomes ".../a.xlsx?v=2&email=..."; other company
            // pages get the same fields as a POST body.
            if (link.toLowerCase().contains(".pptx") || link.toLowerCase().contains(".ppt")
                    || link.toLowerCase().contains(".doc") || link.toLowerCase().contains(".docx")
                    || link.toLowerCase().contains(".xls") || link.toLowerCase().contains(".xlsx")
                    || link.toLowerCase().contains(".pdf") || link.toLowerCase().contains(".zip")
                    || link.toLowerCase().contains(".jpg") || link.toLowerCase().contains(".png")
                    || link.toLowerCase().contains(".gif")) {
                if (link.contains("?"))
                    link += "&" + postData;
                else
                    link += "?" + postData;
            } else {
                webView.postUrl(link, postData.getBytes());
                return;
            }
        } else {
            // A change-password page gets a platform marker and the user's email in its query and
            // is given the Native bridge, so the page can call back.
            if (link.contains("ChangePassword") && !link.contains("email")) {
                link += "?plateforme=android&email=" + User.getInstance().getEmail();
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(this, "Native");
            }
        }
        webView.loadUrl(link);
    }

    /**
     * Reads the page arguments; a non-zero page id takes precedence over link, and link over raw
     * HTML content.
     */
    private void loadViewParams(Bundle arguments) {
        long pageId = arguments.getLong("idToGetContentFrom");
        String link = arguments.getString("link");
        String content = arguments.getString("content");
        title = arguments.getString("title");
        isBookmarked = arguments.getBoolean("isBookmarked", false);
        sectionName = arguments.getString("sectionName");
        boolean bookmarkable = arguments.getBoolean("bookmarkable");
        if (bookmarkable)
            setHasOptionsMenu(true);

        // With a title present, the action bar shows it and takes the application's colour, and
        // the view is counted by UsageTracker under sectionName.
        if (title != null && !title.isEmpty()) {
            if (getActivity() != null) {
                ActionBar actionBar = ((TabFeaturedActivity) getActivity()).getSupportActionBar();
                UsageTracker.trackUsage(sectionName, title);
                ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(title);
                actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(
                        ((MyApplication) getActivity().getApplication()).getColor())));
                actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(
                        ((MyApplication) getActivity().getApplication()).getColor()));
            }
        } else {
            // Without a title, the app title is used, so later progress updates never decode a
            // null.
            title = getResources().getString(R.string.app_title);
        }

        if (!reload)
            return;
        if (pageId != 0) {
            if (webView != null) {
                // For example, page id 42 gives company + "/FeedPage.aspx?id=42", which is
                // URL-encoded into the url parameter of the token-auth page so the user is signed
                // in first.
                String feedlink = User.getInstance().getCompany() + "/FeedPage.aspx?id=" + pageId;
                try {
                    String url = User.getInstance().getCompany() + "/tokenAuth.aspx?token=" + User.getInstance().getToken() +
                            "&url=" + URLEncoder.encode(feedlink, "UTF-8");
                    webView.loadUrl(url);
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        } else if (link != null) {
            loadLink(link);
        } else if (content != null) {
            // Raw HTML is rendered with a null base URL, so relative references in it have no
            // server to resolve against.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    public static TabFeaturedFragment newInstance() {
        return new TabFeaturedFragment();
    }

    private DownloadListener onDownloadStarted() {
        // Every download the WebView offers goes through downloadPdf, whatever its MIME type, and
        // only while the fragment is attached.
        return (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (!isAdded()) {
                return;
            }
            downloadPdf(url);
        };
    }

    /**
     * Restores bookmark state on freshly fetched links: each stored bookmark in the "Featured
     * Links" category carries the Carousel saved by onOptionsItemSelected, matched to a link by
     * comparing id strings.
     */
    private void prepareBookmarkedFeaturedLinks() {
        QueryBuilder<Bookmark> query = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        query.where(BookmarkDao.Properties.Category.eq("Featured Links"));
        List<Bookmark> bookmarks = query.list();
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.size(); i++) {
                Carousel carousel = (Carousel) bookmarks.get(i).getObj();
                for (FeaturedLink featuredLink : featuredLinks) {
                    // compareTo(...) == 0 is an exact string match of the stored id against the
                    // link's numeric id rendered with Long.toString.
                    if (carousel.getId().compareTo(Long.toString(featuredLink.getId())) == 0) {
                        featuredLink.setBookmarkId(bookmarks.get(i).getId());
                        featuredLink.setBookmarked(carousel.isBookmarked());
                        isBookmarked = true;
                    }
                }
            }
        }
    }

    /**
     * Returns every carousel item to the unselected grey colours before selectItem highlights one.
     */
    private void resetItemsClicked() {
        for (int i = 0; i < mCarouselContentLL.getChildCount(); i++) {
            View carouselItem = mCarouselContentLL.getChildAt(i);
            TextView text = carouselItem.findViewById(R.id.featured_link_title);
            text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray_button, null));
            TextView iconView = carouselItem.findViewById(R.id.featured_link_icon);
            iconView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gray, null));
        }
    }

    /**
     * Highlights the item at pos, routes its link, then scrolls the carousel so the item sits
     * centred on screen.
     */
    private void selectItem(final FeaturedLink featuredLink, int pos) {
        resetItemsClicked();
        final View carouselItem = mCarouselContentLL.getChildAt(pos);
        TextView text = carouselItem.findViewById(R.id.featured_link_title);
        text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.atos_home_blue, null));
        TextView iconView = carouselItem.findViewById(R.id.featured_link_icon);
        iconView.setTextColor(AppUtils.parseColor(featuredLink.getColor_background()));
        carouselItemClicked(pos);

        // post runs after layout, when getLeft and getWidth hold real values. For example, on a
        // 1080 px display an item at left 1500 and width 200 scrolls to 1500 - 540 + 100 = 1060,
        // placing its centre at 540, the middle of a full-width carousel.
        mCarouselHSV.post(() -> {
            DisplayMetrics metrics = new DisplayMetrics();
            mContext.getDisplay().getRealMetrics(metrics);
            int widthpx = metrics.widthPixels;
            int coordinateX = carouselItem.getLeft() - widthpx / 2;
            int halfItemWidth = carouselItem.getWidth() / 2;
            mCarouselHSV.smoothScrollTo(coordinateX + halfItemWidth, 0);
        });
            }

    /**
     * Runs after each finished page. On the connector page it clicks the element with id "btn"
     * once; elsewhere, once both session cookies exist, it posts the encoded form back to the
     * current URL once.
     */
    private void sharepointConf() {
        CookieManager cookieManager = CookieManager.getInstance();
        String strCookies = cookieManager.getCookie(webView.getUrl());
        if (webView.getUrl().contains("/api/SharepointConnector") && mFirstTime) {
            webView.loadUrl("javascript:document.getElementById('btn').click()");
            mFirstTime = false;
        } else {
            if (strCookies != null) {
                if (strCookies.contains("LastMRH_Session=") && strCookies.contains("MRHSession=") && mFirstTimeCookie) {
                    webView.postUrl(webView.getUrl(), StringUtils.urlEncodeCharset(SHAREPOINT_POST_DATA, "BASE64").getBytes());
                    mFirstTimeCookie = false;
                }
            }
        }

        // These cookies are what carouselItemClicked sets again before opening a link to the
        // learning site.
        if (webView.getUrl().contains("online.learnsite.example")) {
            // save the cookies for later links to this site
            SecurePrefs.saveObject("cookiesInside", strCookies);
        }
    }

    /**
     * getArguments must be non-null here and in onCreateView, which read "title" and "pos" from
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        setHasOptionsMenu(true);
        title = arguments.getString("title");
        posSelected = arguments.getInt("pos");
        UsageTracker.trackUsage("Carousel", "Overview");
        // Keeps the instance and its fields across activity recreation.
        setRetainInstance(true);
        // Started early so the CSS and JS may already be available when the first page commits.
        loadCssJsToInject();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_star, menu);
        // Kept so carouselItemClicked can swap the star icon after the menu exists.
        this.menu = menu;
        MenuItem item = menu.findItem(R.id.action_star);

        if (isBookmarked) {
            item.setIcon(R.drawable.ic_star);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabfeatured, container, false);
        // Set before configWebView and loadViewParams, which both rely on mContext.
        mContext = getActivity();
        loading = new ProgressDialog(getActivity());
        // The star starts unset; carouselItemClicked later takes the state from the selected link.
        isBookmarked = false;
        Bundle arguments = getArguments();
        title = arguments.getString("title");
        posSelected = arguments.getInt("pos");
        // Must be true before loadViewParams or it would return without loading anything.
        reload = true;
        loading.setMessage("Loading");
        FileUtil.initCache(mContext);
        webView = rootView.findViewById(R.id.webView1);
        configWebView();
        loadViewParams(getArguments());

        // Runs after loadViewParams, so the page title and gradient here replace the title and
        // colour it may have set.
        ActionBar actionBar = ((TabFeaturedActivity) getActivity()).getSupportActionBar();
        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) getActivity().getApplication()).getPageTitle());
        actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_bg, null));
        actionBar.getCustomView().setBackgroundColor(Color.TRANSPARENT);
        // Must run before loadData, whose callback uses mCarouselHSV and mCarouselContentLL.
        initComponents(rootView);
        loadData();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("backPressed"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // LocalBroadcastManager.getInstance returns one process-wide manager, so mContext reaches
        // the same instance used for registration.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action is blocked while offline, showing a dialog instead.
        if (!FileHelper.isOnline(mContext)) {
            FileHelper.showOfflineDialog(mContext);
        } else {
            // carousel stays null until a link is selected, so the star does nothing before then.
            if (item.getItemId() == R.id.action_star && carousel != null) {
                // Prefers the id held on the current Carousel and falls back to the one merged
                // into the list entry by prepareBookmarkedFeaturedLinks.
                Long bookmarkId;
                if (carousel.getBookmarkId() != null)
                    bookmarkId = carousel.getBookmarkId();
                else
                    bookmarkId = featuredLinks.get(posSelected).getBookmarkId();
                if (isBookmarked) {
                    item.setIcon(R.drawable.ic_star_border);
                    MyApplication.getDaoSession().getBookmarkDao().deleteByKey(bookmarkId);
                    Toast.makeText(mContext, carousel.getItemName() + " Removed from bookmarks", Toast.LENGTH_LONG).show();
                } else {
                    item.setIcon(R.drawable.ic_star);
                    carousel.setBookmarked(true);
                    Bookmark bookmark = new Bookmark(carousel.getItemName(), "Featured Links", carousel);
                    // insert returns the new row id, stored so a later tap can delete by that key.
                    carousel.setBookmarkId(MyApplication.getDaoSession().getBookmarkDao().insert(bookmark));
                    Toast.makeText(mContext, carousel.getItemName() + " added to bookmarks", Toast.LENGTH_LONG).show();
                }
                // After toggling, state and id are copied to the list entry too, because
                // carouselItemClicked rebuilds carousel from that entry on the next selection.
                isBookmarked = !isBookmarked;
                carousel.setBookmarked(isBookmarked);
                featuredLinks.get(posSelected).setBookmarked(isBookmarked);
                featuredLinks.get(posSelected).setBookmarkId(carousel.getBookmarkId());
            } else if (item.getItemId() == R.id.action_feedback) {
                FeedbackDialog dlg = FeedbackDialog.newInstance(sectionName, title);
                dlg.show(getFragmentManager(), "FeedbackDialogCV");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @JavascriptInterface
    public void openPdf(String link) {
        if (!link.startsWith("http")) {
            link = User.getInstance().getCompany() + link;
        }

        downloadPdf(link);
    }

    @JavascriptInterface
    public void playYoutubeUrl(String link) {
        String videoId = YouTubeUrlParser.getVideoId(link);
        // Start with URL
        Intent intent = new Intent(getActivity(), YouTubePlayerActivity.class);
        intent.putExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID, videoId);
        intent.putExtra(YouTubePlayerActivity.EXTRA_PLAYER_STYLE, YouTubePlayer.PlayerStyle.DEFAULT);
        intent.putExtra(YouTubePlayerActivity.EXTRA_ORIENTATION, Orientation.AUTO);
        intent.putExtra(YouTubePlayerActivity.EXTRA_SHOW_AUDIO_UI, true);
        intent.putExtra(YouTubePlayerActivity.EXTRA_HANDLE_ERROR, true);
        intent.putExtra(YouTubePlayerActivity.EXTRA_ANIM_ENTER, R.anim.abc_fade_in);
        intent.putExtra(YouTubePlayerActivity.EXTRA_ANIM_EXIT, R.anim.abc_fade_out);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class FeaturedWebViewClient extends WebViewClient {
        /**
         * Injection applies when the sticky flag is set, the URL has a non-empty icss or ijs query
         * parameter, or the URL contains "learnsite"; a missing payload triggers a new fetch and
         * this page goes without it.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // getQueryParameter throws for opaque URIs such as about:blank; the catch skips
            // injection for them.
            try {
                Uri uri = Uri.parse(url);
                if (injectCssJs
                        || (uri.getQueryParameter("icss") != null && !uri.getQueryParameter("icss").equals(""))
                        || url.contains("learnsite")) {
                    if (cssToInject != null && !cssToInject.isEmpty()) {
                        view.loadUrl(javascriptInjectionCSS(cssToInject));
                        injectCssJs = true;
                    } else {
                        loadCssJsToInject();
                    }
                }
                if (injectCssJs
                        || (uri.getQueryParameter("ijs") != null && !uri.getQueryParameter("ijs").equals(""))
                        || url.contains("learnsite")) {
                    if (jsToInject != null && !jsToInject.isEmpty()) {
                        view.loadUrl("javascript:" + jsToInject);
                        injectCssJs = true;
                    } else {
                        loadCssJsToInject();
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A logout page sends the user to ConnectActivity with the logout flag and closes the
            // host activity; any other page goes through sharepointConf.
            if (url.contains("/Logout.aspx")) {
                DialogUtils.showLogoutMessage(mContext);
                Intent intent = new Intent(mContext, ConnectActivity.class);
                intent.putExtra("logout", true);
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                sharepointConf();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (FileHelper.isOnline(mContext))
                super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors blank the page; failed images or scripts inside a page are
            // ignored.
            if (isAdded() && request.isForMainFrame())
                webView.loadUrl("about:blank");
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {
            // The handler is held until the configuration arrives; the first entry whose
            // getUrlContains equals the host case-insensitively supplies credentials, and no table
            // or no match cancels the challenge.
            Call<SPConfigResponse> call = MainClient.getSharePointConfiguration();
            call.enqueue(new Callback<SPConfigResponse>() {
                @Override
                public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
                    if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                        List<SPConfig> table = response.body().getTable();
                        for (SPConfig sharepoint : table) {
                            if (sharepoint.getUrlContains().equalsIgnoreCase(host)) {
                                handler.proceed(sharepoint.getLogin(), sharepoint.getPassword());
                                return;
                            }
                        }
                    }
                    onFailure(call, new Throwable());
                }

                @Override
                public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                    handler.cancel();
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView from loading the URL; false lets it load normally.
            String url = request.getUrl().toString();
            boolean handled = true;
            if (FileHelper.isOnline(mContext)) {
                if (FileHelper.isOnline(mContext)) {
                    // mailto links become a send intent carrying the recipient, subject and body
                    // parsed by MailTo.
                    if (url.startsWith("mailto:")) {
                        MailTo mailTo = MailTo.parse(url);

                        String body = mailTo.getBody();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        startActivity(intent);
                        handled = true;
                    } else if (url.startsWith("circuit:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            DialogUtils.showMessage(mContext, "Circuit App", "You need to Install Circuit in this device.");
                        }
                        handled = true;
                    } else if (url.contains("nativeOpen=1") && !url.contains(".pdf")
                            && !url.contains(".doc") && !url.contains(".docx") && !url.contains(".zip")) {
                        Intent intent = new Intent(getActivity(), ComplementaryWebViewActivity.class);
                        intent.putExtra("link", url);
                        intent.putExtra("title", url);
                        startActivity(intent);
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // Navigation to any auth.aspx URL reloads oldurl, the last link given to
                    // loadLink.
                    if (!url.toLowerCase().contains("auth.aspx")) ;
                    else {
                        view.loadUrl(oldurl);
                    }
                } else {
                    FileHelper.showOfflineDialog(mContext);
                }
            } else {
                // Offline, a dialog is shown and handled stays true, so nothing is loaded.
                FileHelper.showOfflineDialog(mContext);
            }
            return handled;
        }
    }
}
