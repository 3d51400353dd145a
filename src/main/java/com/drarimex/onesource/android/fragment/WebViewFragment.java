/*
 * Shows one item's content in a WebView, chosen from the fragment arguments: news HTML, a feed
 * page behind a token-auth URL, a link, or raw HTML. onCreateView sets up the custom action bar,
 * clears cookies, configures the WebView and calls loadViewParams. onPause saves the WebView state
 * into webViewBundle, and because the instance is retained, the next onCreateView restores that
 * state and uses the reload flag to skip reloading. FragmentWebViewClient sends tel, mailto and
 * nativeOpen links to other activities and answers HTTP auth from the fetched SPConfig list, which
 * downloadPdf also uses to pick credentials. The star menu adds or deletes a Bookmark row, keyed
 * by bookmarkId, for the item that the numeric type selects.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ComplementaryWebViewActivity;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.NativeTabs;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.listener.BackPressListener;
import com.drarimex.onesource.android.model.App;
import com.drarimex.onesource.android.model.Carousel;
import com.drarimex.onesource.android.model.Document;
import com.drarimex.onesource.android.model.Report;
import com.drarimex.onesource.android.model.SPConfig;
import com.drarimex.onesource.android.model.SmallNews;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.FileUtil;
import com.drarimex.onesource.android.util.StringUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment to load the web views
 */
public class WebViewFragment extends BaseFragment implements BackPressListener {

    /**
     * Assigned in onCreateView before any other method uses it; every helper below dereferences it
     * without a null check except setNewParams.
     */
    private WebView webView;
    private String downloadUrl;
    /**
     * Starts as the "type" argument and becomes 0 when fromHome is set or 1 when fromBookmark is
     * set; onBackPressed reads it to choose between tab navigation, popping the back stack and
     * WebView history.
     */
    private int redirectionType;
    /**
     * False only after the WebView state has been restored from webViewBundle, in which case
     * loadViewParams updates fields and the title but loads no content.
     */
    private boolean reload;
    /**
     * Filled by onPause; it outlives the view because setRetainInstance keeps this fragment object
     * across activity recreation.
     */
    private Bundle webViewBundle;
    private String title;
    private String sectionName;
    /**
     * Last URL passed to loadLink; shouldOverrideUrlLoading loads it again when navigation reaches
     * an auth.aspx page.
     */
    private String oldurl;
    private boolean isBookmarked;
    /**
     * Primary key of the Bookmark row for the current item, set by checkIfBookmarked, by an
     * insert, or from the item's own getBookmarkId when still null.
     */
    private Long bookmarkId = null;
    private Context mActivity;
    /**
     * Holds the FedAuth cookie value for the URL most recently passed through
     * shouldOverrideUrlLoading while online.
     */
    private String fedAuth;
    private String login;
    private String password;

    private Document doc;
    private App app;
    /**
     * Selects the current item: 4 is doc, 2 is app, 3 is report, 6 or 18 is news, and 17 is
     * carousel. checkIfBookmarked and onOptionsItemSelected both rely on this mapping.
     */
    private int type;
    private Carousel carousel;
    private SmallNews news;
    private Report report;

    /**
     * One-shot guards for sharepointConf. They are only ever set to false and survive view
     * recreation with the retained instance, so each action runs at most once per fragment object.
     */
    private boolean mFirstTime = true;
    private boolean mFirstTimeCookie = true;

    public WebViewFragment() {

    }

    /**
     * With this empty bundle, loadViewParams finds pageId 0 and no news, link or content, so
     * nothing loads until setNewParams supplies real arguments.
     */
    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads every Bookmark with a non-null Id and compares each stored title with the current
     * item's title, which is picked by type. The first match records its key in bookmarkId. The
     * object for the current type must already be set. For example, with type 3 and a report
     * titled "Q1", a bookmark titled "Q1" matches whatever its category.
     */
    private boolean checkIfBookmarked() {
        QueryBuilder<Bookmark> queryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        queryBuilder.where(BookmarkDao.Properties.Id.isNotNull());
        List<Bookmark> list = queryBuilder.list();

        // The null check in the condition makes a null list behave like an empty one, so the
        // method returns false.
        for (int i = 0; list != null && i < list.size(); i++) {
            String itemTitle;
            switch (type) {
                case 4:
                    itemTitle = doc.getTitle();
                    break;
                case 2:
                    itemTitle = app.getTitle();
                    break;
                case 3:
                    itemTitle = report.getTitle();
                    break;
                case 6:
                case 18:
                    itemTitle = news.getTitle();
                    break;
                case 17:
                    itemTitle = carousel.getItemName();
                    break;
                // Unknown types compare the empty string, so they match only a bookmark whose
                // title is empty.
                default:
                    itemTitle = "";
            }
            if (itemTitle.equals(list.get(i).getTitle())) {
                bookmarkId = list.get(i).getId();
                return true;
            }
        }
        return false;
    }

    /**
     * Each new view recomputes redirectionType and the bookmark state from the arguments, because
     * the retained fragment may receive a fresh view several times.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        reload = true;
        mActivity = getActivity();
        if (getArguments() != null) {
            redirectionType = getArguments().getInt("type", 0);
            boolean isBack = getArguments().getBoolean("fromHome", false);
            boolean isBookmark = getArguments().getBoolean("fromBookmark", false);
            // fromHome wins over fromBookmark. For example, type 6 with only fromBookmark set
            // becomes 1, and with both flags set becomes 0.
            if (isBack) {
                redirectionType = 0;
            } else if (isBookmark) {
                redirectionType = 1;
            }
        }
        isBookmarked = false;
        webView = view.findViewById(R.id.webView1);
        // initToolbar must run before loadViewParams, because loadViewParams and the progress
        // client write into the title view of the custom action bar it installs.
        initToolbar();
        // Removes all cookies known to the WebView cookie store on each view creation, not only
        // those of this page, so every load starts without earlier session cookies.
        clearCookies();

        // configWebView runs in both branches before any load or restoreState, so the clients and
        // settings are in place first. Clearing reload after restoreState keeps the restored
        // history instead of reloading the start content.
        if (webViewBundle == null) {
            reload = true;
            configWebView();
            loadViewParams(getArguments());
        } else {
            configWebView();
            webView.restoreState(webViewBundle);
            reload = false;
            loadViewParams(getArguments());
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps webViewBundle, mFirstTime and the other fields when the activity is recreated;
        // only the view is rebuilt.
        setRetainInstance(true);
    }

    /**
     * Checks run in a fixed order. Type 6 always returns to its native tab. Otherwise WebView
     * history is used: if an .mp4 resource was seen, back reloads the page once and clears isVideo
     * instead of going back. With no history, type 0 goes to the first tab key and other types pop
     * the back stack. For example, type 1 with no history pops.
     */
    @Override
    public void onBackPressed() {
        if (mActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mActivity;
            if (redirectionType == 6) {
                mainActivity.navigateTo(NativeTabs.tabKeys[redirectionType]);
            } else if (webView.canGoBack()) {
                if (isVideo) {
                    webView.reload();
                    isVideo = false;
                } else {
                    webView.goBack();
                }
            } else {
                if (redirectionType == 0) {
                    mainActivity.navigateTo(NativeTabs.tabKeys[redirectionType]);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        } else {
            // Outside MainActivity, back closes the whole host activity.
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    /**
     * Saved on every pause so a later onCreateView restores the latest page and history.
     */
    @Override
    public void onPause() {
        super.onPause();
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

    /**
     * Copies the arguments into fields, recomputes the bookmark state, enables the options menu
     * only for bookmarkable items, and then loads one content source. The precedence is news
     * content, then pageId, then link, then raw content.
     */
    private void loadViewParams(Bundle args) {

        long pageId = args.getLong("idToGetContentFrom");
        String link = args.getString("link");
        String content = args.getString("content");
        title = args.getString("title");
        sectionName = args.getString("sectionName");
        doc = (Document) args.getSerializable("doc");
        app = (App) args.getSerializable("app");
        type = args.getInt("type");
        news = (SmallNews) args.getSerializable("news");
        report = (Report) args.getSerializable("report");
        carousel = (Carousel) args.getSerializable("carousel");
        // Must follow the assignments above, because checkIfBookmarked reads type and the item
        // objects just set.
        isBookmarked = checkIfBookmarked();

        if (args.getBoolean("bookmarkable")) {
            setHasOptionsMenu(true);
        }

        // The host is cast to MainActivity here. The app colour is applied first and then replaced
        // by the gradient when fromHome is set. An empty title falls back to app_title, which
        // keeps title non-null for the progress client.
        if (title != null && !title.isEmpty()) {
            if (getActivity() != null) {
                ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                UsageTracker.trackUsage(sectionName, title);
                ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(title);
                actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor())));
                actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
                if (args.getBoolean("fromHome", false)) {
                    actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_bg, null));
                    actionBar.getCustomView().setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else {
            this.title = getResources().getString(R.string.app_title);
        }

        // After a state restore the page is already in the WebView, so loading again would wipe
        // the restored history.
        if (!reload) {
            return;
        }

        if (news != null && news.getContent() != null) {
            webView.loadDataWithBaseURL(null, news.getContent(), "text/html", "UTF-8", null);
        } else if (pageId != 0) {
            if (webView != null) {
                final String feedUrl = User.getInstance().getCompany() + "/FeedPage.aspx?id=" + pageId;
                try {
                    String authUrl = User.getInstance().getCompany() + "/tokenAuth.aspx?token=" + User.getInstance().getToken() + "&url=" + URLEncoder.encode(feedUrl, "UTF-8");
                    webView.loadUrl(authUrl);
                } catch (UnsupportedEncodingException e) {/* STAY SILENT */}
            }
        } else if (link != null) {
            // Links to this portal host get the user token as a query parameter, using & when a
            // query already exists. For example, "…/p?x=1" becomes "…/p?x=1&token=T".
            if (link.contains("s20-portal.intranet.example/")) {
                link = link + (link.contains("?") ? "&" : "?") + "token=" + User.getInstance().getToken();
            }
            loadLink(link);
        } else if (content != null) {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    /**
     * Reuses the existing view for new arguments and does nothing before onCreateView. It keeps
     * the current reload flag, so after a restore it updates fields and the title without loading
     * new content.
     */
    public void setNewParams(Bundle args) {
        if (webView != null) {
            loadViewParams(args);
        }
    }

    /**
     * Cached responses are used whenever present, regardless of expiry; http subresources load
     * inside https pages; and third-party cookies are accepted. The WebView, download and chrome
     * clients are attached last.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setDownloadListener(onDownloadStarted());
        webView.setWebViewClient(new FragmentWebViewClient());
    }

    /**
     * Set by onLoadResource for any resource URL containing .mp4 and cleared by onBackPressed
     * after one reload.
     */
    private boolean isVideo = false;

    private class FragmentWebViewClient extends WebViewClient {
        /**
         * The auth request is answered asynchronously, after the configuration call returns. The
         * first SPConfig whose getUrlContains equals the host, ignoring case, supplies
         * credentials. A missing body, an empty table or no match all reach onFailure and cancel.
         * For example, host "files.c.example" matches the entry "FILES.c.example".
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            MainClient.getSharePointConfiguration().enqueue(new Callback<SPConfigResponse>() {
                @Override
                public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
                    if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                        for (SPConfig sp : response.body().getTable()) {
                            if (sp.getUrlContains().equalsIgnoreCase(host)) {
                                handler.proceed(sp.getLogin(), sp.getPassword());
                                return;
                            }
                        }
                    }
                    // Routes every non-matching case through the same cancel path as a network
                    // failure.
                    onFailure(call, new Throwable());
                }

                @Override
                public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                    handler.cancel();
                }
            });
        }

        /**
         * Only while connected, three link kinds are handled outside the page and make it return
         * true so the WebView does not load them: nativeOpen=1 links open
         * ComplementaryWebViewActivity, with the URL also used as its title; tel: opens the
         * dialer; mailto: opens an email share intent. Offline, every link returns false and loads
         * normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            boolean handled = false;
            if (FileHelper.checkConnection(getContext())) {
                // Extensions are matched anywhere in the URL, so "a.docx" is already caught by
                // ".doc". For example, "x.aspx?nativeOpen=1" opens the activity, while
                // "r.pdf?nativeOpen=1" falls through.
                if (url.contains("nativeOpen=1") && !url.contains(".pdf") && !url.contains(".doc") && !url.contains(".docx") && !url.contains(".zip")) {
                    Intent complWebInt = new Intent(getActivity(), ComplementaryWebViewActivity.class);
                    complWebInt.putExtra("link", url);
                    complWebInt.putExtra("title", url);
                    startActivity(complWebInt);
                    handled = true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    startActivity(intent);
                    handled = true;
                } else if (url.startsWith("mailto:")) {
                    // The mailto URL is split into recipient, subject and body; the type
                    // message/rfc822 targets email apps.
                    MailTo mailTo = MailTo.parse(url);
                    String to = mailTo.getTo();
                    String subject = mailTo.getSubject();
                    String body = mailTo.getBody();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(intent);
                    handled = true;
                }
                // Runs independently of the branches above: any target containing auth.aspx, in
                // any case, loads the last loadLink URL again.
                if (url.toLowerCase().contains("auth.aspx")) {
                    view.loadUrl(oldurl);
                }
                fedAuth = getCookie(url, "FedAuth");

            }


            return handled;

        }

        /**
         * The isAdded check avoids getString on a detached fragment. This callback also fires for
         * failed subresources, so one page can raise several toasts.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (isAdded())
                Toast.makeText(getActivity(), getString(R.string.connection_error) + error.getDescription(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (url.contains(".mp4")) {
                isVideo = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Runs sharepointConf after every finished page, so its one-shot guards decide whether
         * anything happens.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            sharepointConf();
        }

    }


    /**
     * On the first finished page whose URL contains /api/SharepointConnector, it clicks the
     * element with id 'btn' through JavaScript. Otherwise, once, when the current URL's cookies
     * hold both LastMRH_Session= and MRHSession=, it posts the encoded form data to the same URL.
     * For example, a second visit to the connector URL skips the click and reaches the cookie
     * check.
     */
    private void sharepointConf() {
        String cookie = CookieManager.getInstance().getCookie(webView.getUrl());

        if (webView.getUrl().contains("/api/SharepointConnector") && mFirstTime) {
            webView.loadUrl("javascript:document.getElementById('btn').click()");
            mFirstTime = false;
        } else {
            if (cookie != null && cookie.contains("LastMRH_Session=") && cookie.contains("MRHSession=") && mFirstTimeCookie) {
                String dataToReq = "username=CORP\\YOUR_LOGIN&password=YOUR_PASSWORD";
                byte[] data = StringUtils.urlEncodeCharset(dataToReq, "BASE64").getBytes();
                webView.postUrl(webView.getUrl(), data);
                mFirstTimeCookie = false;
            }
        }
    }

    /**
     * Splits the cookie header on ';'. Each part that contains cookieName as a substring sets the
     * value to the text after its first '=', so the last matching part wins. It returns null when
     * there is no cookie or no match. For example, "a=1; FedAuth=xyz" gives "xyz".
     */
    public String getCookie(String url, String cookieName) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        String value = null;
        if (cookie != null) {
            String[] parts = cookie.split(";");
            for (String part : parts) {
                if (part.contains(cookieName)) {
                    value = part.split("=")[1];
                }
            }
        }
        return value;
    }

    /**
     * removeAllCookies gets no callback, and flush writes the emptied store to persistent storage.
     */
    public static void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /** Whether the url is on the host of the user's company, the one host that gets the user's credentials. */
    static boolean isCompanyHost(String url) {
        String host = Uri.parse(String.valueOf(url)).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(String.valueOf(User.getInstance().getCompany())).getHost());
    }

    /**
     * Exposed to page script under the name Native, which loadLink registers only for
     * change-password links. It sends the user back to ConnectActivity with the logout flag and
     * closes the host activity.
     */
    @JavascriptInterface
    public void logout() {
        Toast.makeText(getActivity(), "Your password has been changed.\n"
                + "\nYou can now login with your new password.", Toast.LENGTH_SHORT)
                .show();
        Intent intent = new Intent(getActivity(), ConnectActivity.class);
        intent.putExtra("logout", true);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Does nothing when detached. URLs ending in .pdf go to downloadPdf, with the company prefixed
     * when relative. Relative URLs, or company-host URLs containing the company string, carry the
     * user's email, password, login and token. Document and image links get these appended to the
     * query and load by GET; every other such page receives them by POST. External links load
     * directly.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadLink(String url) {

        if (!isAdded()) {
            return;
        }
        boolean isChangePasswordLink = url.toLowerCase().contains("changepassword");
        if (url.endsWith(".pdf")) {
            downloadPdf(url.startsWith("http") ? url : User.getInstance().getCompany() + url);
            return;
        }

        String email, passwd;
        email = "email=" + Uri.encode(User.getInstance().getEmail());
        oldurl = url;
        if (!url.startsWith("http")
                || (User.getInstance().getCompany() != null && url.contains(User.getInstance().getCompany()) && isCompanyHost(url))) {
            passwd = "userPassword=" + Uri.encode(User.getInstance().getPasswd());
            String postData = email + "&" + passwd + "&userLogin="
                    + Uri.encode(User.getInstance().getEmail()) + "&token="
                    + Uri.encode(User.getInstance().getToken());

            // Relative paths get the company base prepended. For example, "/Pages/Home.aspx"
            // becomes the company URL followed by that path and is then posted.
            if (User.getInstance().getCompany() == null || !url.contains(User.getInstance().getCompany()))
                url = User.getInstance().getCompany() + url;

            // contains checks cover ".xlsx", ".docx" and ".pptx" through their shorter forms and
            // match the extension anywhere in the URL. For example, "/f/a.xlsx" loads as
            // "/f/a.xlsx?email=…".
            if (url.toLowerCase().contains(".pptx") || url.toLowerCase().contains(".ppt")
                    || url.toLowerCase().contains(".doc")
                    || url.toLowerCase().contains(".docx")
                    || url.toLowerCase().contains(".xls")
                    || url.toLowerCase().contains(".xlsx")
                    || url.toLowerCase().contains(".pdf") || url.toLowerCase().contains(".zip")
                    || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".png")
                    || url.toLowerCase().contains(".gif") || url.toLowerCase().contains(".csv")) {
                if (url.contains("?")) {
                    url += "&" + postData;
                } else {
                    url += "?" + postData;
                }
            } else {
                // Returning here means the final loadUrl runs only for document links and for
                // links outside the company.
                webView.postUrl(url, postData.getBytes());
                return;
            }

        } else {
            // This check is case-sensitive, unlike isChangePasswordLink. A link without "email"
            // gets "?plateforme=android&email=…" appended, with ? even when a query already
            // exists, and the Native bridge is added before loading.
            if (url.contains("ChangePassword")) {
                if (!url.contains("email")) {
                    url = url + "?plateforme=android&email="
                            + User.getInstance().getEmail();
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.addJavascriptInterface(this, "Native");
                }
            }
        }
        webView.loadUrl(url);
    }

    /**
     * Fetches the SPConfig table asynchronously. If the table is non-empty, SharedFiles PDFs are
     * downloaded without credentials; otherwise the first entry whose getUrlContains equals the
     * URL host, ignoring case, supplies login and password. A missing body, an empty table, no
     * match or a network failure all end in a download without credentials.
     */
    private void downloadPdf(final String url) {
        MainClient.getSharePointConfiguration().enqueue(new Callback<SPConfigResponse>() {
            @Override
            public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
                if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                    List<SPConfig> spList = response.body().getTable();
                    if (url.contains("SharedFiles") && url.endsWith(".pdf")) {
                        downloadFile(url, null, null);
                        return;
                    } else {
                        for (SPConfig sp : spList) {
                            if (sp.getUrlContains().equalsIgnoreCase(Uri.parse(url).getHost())) {
                                downloadFile(url, sp.getLogin(), sp.getPassword());
                                return;
                            }
                        }
                    }
                }
                onFailure(call, new Throwable());
            }

            @Override
            public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                downloadFile(url, null, null);
            }
        });
    }

    private void downloadFile(String url, String login, String password) {

        String email = "email=" + Uri.encode(User.getInstance().getEmail());
        String token = "&token=" + Uri.encode(User.getInstance().getToken());
        String postData = email + token;
        String mimeType = FileHelper.getMimeType(url);
        String fullUrl = isCompanyHost(url) ? url + (url.contains("?") ? "&" : "?") + postData : url;
        try {
            if (!mimeType.equals("application/pdf"))
                throw new ActivityNotFoundException();
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(fullUrl), mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            FileUtil.openInBrowser(mActivity, fullUrl);
        }
    }

    /**
     * Called only after loadViewParams has enabled the options menu for a bookmarkable item; the
     * filled star replaces the menu's default icon when the item is already bookmarked.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_star, menu);
        MenuItem item = menu.findItem(R.id.action_star);
        if (isBookmarked) {
            item.setIcon(R.drawable.ic_star);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private class ProgressChromeClient extends WebChromeClient {
        /**
         * Shows "Loading... N%" in the custom title on each progress step and stops loading with
         * the offline dialog whenever the device is offline. At 100% it restores title; encoding
         * then decoding returns the same text, and title is non-null here because loadViewParams
         * falls back to app_title.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isAdded()) {
                ActionBar toolbar = ((MainActivity) getActivity()).getSupportActionBar();
                ((TextView) toolbar.getCustomView().findViewById(R.id.title)).setText("Loading... " + newProgress + "%");
                if (!FileHelper.isOnline(mActivity)) {
                    webView.stopLoading();
                    FileHelper.showOfflineDialog(mActivity);
                }
                if (newProgress == 100) {
                    try {
                        String name = URLEncoder.encode(title, "UTF-8");
                        ((TextView) toolbar.getCustomView().findViewById(R.id.title)).setText(URLDecoder.decode(name, "UTF-8"));

                        // indexOf equal to 0 means the page URL starts with this prefix; the
                        // injected script uses $.getScript, so it relies on the page defining
                        // jQuery's $.
                        if (webView.getUrl().indexOf("https://app.powerbi.com/view") == 0) {
                            webView.loadUrl("javascript:$.getScript(\"https://s49-portal.intranet.example/js/SpotFireReformat.js\");");
                        }
                    } catch (UnsupportedEncodingException e) {/* SHOULD NOT OCCUR*/}
                }
            }
        }
    }

    /**
     * Every download the page starts goes through downloadPdf, whatever its MIME type, and does
     * nothing once the fragment is detached.
     */
    private DownloadListener onDownloadStarted() {
        return (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (!isAdded()) {
                return;
            }
            downloadUrl = url;
            downloadPdf(url);
        };
    }

    /**
     * The host must be MainActivity because of the casts. It installs the custom layout whose
     * title view the other methods update, with a transparent bar background that loadViewParams
     * may later replace.
     */
    private void initToolbar() {

        @SuppressLint("InflateParams") View toolbar = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.action_bar_home, null);

        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
        bar.setCustomView(toolbar);

        ((MainActivity) getActivity()).refreshActionBar();
    }


    /**
     * Offline, it only shows the dialog and changes nothing. For the star, the item picked by type
     * gets its bookmarked flag flipped and supplies an id, a category and a title. A bookmarked
     * item is deleted by key; otherwise a new Bookmark is inserted and its row key kept. For
     * example, tapping type 2 twice inserts ("Title","Apps",app) and then deletes that key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!FileHelper.isOnline(mActivity)) {
            FileHelper.showOfflineDialog(mActivity);
        } else {
            if (item.getItemId() == R.id.action_star) {
                String itemTitle = "null";
                String category = null;
                Long id = null;
                Object tempItem = null;
                switch (type) {
                    case 4:
                        id = doc.getBookmarkId();
                        tempItem = doc;
                        category = "Documents";
                        doc.setBookmarked(!isBookmarked);
                        itemTitle = doc.getTitle();
                        break;
                    case 2:
                        id = app.getBookmarkId();
                        tempItem = app;
                        category = "Apps";
                        app.setBookmarked(!isBookmarked);
                        itemTitle = app.getTitle();
                        break;
                    case 3:
                        id = report.getBookmarkId();
                        category = "Reports";
                        tempItem = report;
                        report.setBookmarked(!isBookmarked);
                        itemTitle = report.getTitle();
                        break;
                    case 6:
                    case 18:
                        id = news.getBookmarkId();
                        category = "News Feed";
                        tempItem = news;
                        news.setBookmarked(!isBookmarked);
                        itemTitle = news.getTitle();
                        break;
                    case 17:
                        id = carousel.getBookmarkId();
                        category = "Featured Links";
                        tempItem = carousel;
                        carousel.setBookmarked(!isBookmarked);
                        itemTitle = carousel.getItemName();
                        break;
                }

                // A key already found by checkIfBookmarked or by an earlier insert takes priority
                // over the item's own getBookmarkId.
                if (bookmarkId == null) {
                    bookmarkId = id;
                }

                if (isBookmarked) {
                    item.setIcon(R.drawable.ic_star_border);
                    MyApplication.getDaoSession().getBookmarkDao().deleteByKey(bookmarkId);
                    Toast.makeText(mActivity, itemTitle + " Removed from bookmarks", Toast.LENGTH_LONG).show();
                } else {
                    item.setIcon(R.drawable.ic_star);
                    Bookmark bookmark = new Bookmark(itemTitle, category, tempItem);
                    BookmarkDao bookmarkDao = MyApplication.getDaoSession().getBookmarkDao();
                    bookmarkId = bookmarkDao.insert(bookmark);
                    Toast.makeText(mActivity, itemTitle + " added to bookmarks", Toast.LENGTH_LONG).show();
                }
                // Flipped only after the database change, so the next tap takes the opposite
                // branch.
                isBookmarked = !isBookmarked;
            } else if (item.getItemId() == R.id.action_feedback) {
                // Passes the section name and current title to the feedback dialog.
                FeedbackDialog.newInstance(sectionName, title)
                        .show(getFragmentManager(), "FeedbackDialogCV");
            }
        }
        // Every selection, handled or not, also reaches the superclass, and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item);
    }
}
