/*
 * Builds a service catalog screen from two horizontal carousels, categories in a bottom menu and
 * services above, next to a WebView. onCreateView finds the holders, adds both carousels,
 * configures the WebView and then calls loadCategories, whose success selects the first category.
 * Selecting a category shows the progress dialog, fetches that category's services and posts the
 * stored user credentials to the category's item page. Tapping a service fetches its HTML through
 * ContentCallback, which writes into this fragment's package-private fields. Each service
 * request's callback dismisses the dialog that the selection or tap showed.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.ServiceCategory;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.ServiceCatalogResponse;
import com.drarimex.onesource.android.restclient.responses.ServiceCategoryResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.carousel.HorizontialListView;
import com.drarimex.onesource.android.ui.carousel.CategoryAdapter;
import com.drarimex.onesource.android.ui.carousel.ServiceCatAdapter;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.StringUtils;

import java.util.ArrayList;

import retrofit2.Response;

public class ServiceCatalogFragment extends BaseFragment {

    private CategoryAdapter categoryCarousel;
    /**
     * Package-private so ContentCallback can clear it after a failed content request.
     */
    ServiceCatAdapter serviceCarousel;

    private ArrayList<ServiceCategory> categories;
    private View selectedView;
    private ViewGroup carouselHolder;
    private ViewGroup bottomMenu;
    Context context;
    ProgressDialog progressDialog;
    WebView webView;
    /**
     * Set to the selected category title; passed to the feedback dialog and usage tracking.
     */
    private String currentTitle;
    /**
     * URL of the last selected category page; the web view client posts credentials here again
     * when navigation reaches the login page.
     */
    private String serviceUrl;

    /**
     * HTML of the last service loaded by ContentCallback.
     */
    String content;


    /**
     * Inflates the service carousel into carouselHolder, so carouselHolder must already be set;
     * the caller stores the returned adapter in serviceCarousel.
     */
    @SuppressLint("InflateParams")
    private ServiceCatAdapter addServiceCarousel(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.scrollcarousel, null);
        v.setTag("carousel");
        ServiceCatAdapter adapter = new ServiceCatAdapter(getActivity());
        HorizontialListView listView = v.findViewById(R.id.carousel_list);
        // Both carousels inflate the same layout, so each list is given its own id.
        listView.setId(R.id.carousel_feed_pager);
        listView.setAdapter(adapter);
        // The listener reads the serviceCarousel field rather than the local adapter; that field
        // holds this adapter once onCreateView assigns it.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            progressDialog.show();
            Long contentID = serviceCarousel.getService(pos).getId();
            UsageTracker.trackUsage("Service Catalog", serviceCarousel.getService(pos).getTitle());
            MainClient.getServiceCatalogCatProductDetails(String.valueOf(contentID)).enqueue(new ContentCallback(this));
        });
        carouselHolder.addView(v);
        return adapter;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebView() {
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable local storage in the web view
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress){
                // Progress can arrive after the fragment is detached, when getActivity would no
                // longer give the main activity.
                if (isAdded()) {
                    androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText("Loading... " + progress + "%");
                    // At 100 percent the loading text is replaced by the application's page title
                    // again.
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
                // When offline, every navigation is cancelled by returning true, and an offline
                // dialog is shown.
                if (FileHelper.isOnline(context)) {
                    // The login page is answered by posting the stored credentials to the current item
                    if (url.toLowerCase().contains("auth.aspx")) {
                        String postdata = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) + "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                                "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
                        // The credentials go to serviceUrl, not to the login URL that was
                        // requested, so the current category page loads with the login data posted
                        // to it.
                        view.postUrl(serviceUrl, postdata.getBytes());
                        return true;
                    }
                    // Returning false lets the WebView load any other URL itself.
                    return false;
                }
                else {
                    FileHelper.showOfflineDialog(getContext());
                    return true;
                }
            }

        });
    }




    /**
     * Kept public and empty so the framework can recreate the fragment.
     */
    public ServiceCatalogFragment() {
    }

    /**
     * Arguments are an empty bundle; nothing is read from it.
     */
    public static ServiceCatalogFragment newInstance() {
        ServiceCatalogFragment fragment = new ServiceCatalogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast only checks that the host implements ResultListener; on failure a
            // ClassCastException naming the context is thrown.
            ResultListener listener = (ResultListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the feedback menu from onCreateOptionsMenu would not appear.
        setHasOptionsMenu(true);
        UsageTracker.trackUsage("Service Catalog", "Overview");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service, container, false);

        progressDialog = new ProgressDialog(getActivity());
        // The callbacks and the web view client use this context; it stays null until onCreateView
        // runs.
        this.context = getActivity();
        this.currentTitle = "Overview";
        progressDialog.setMessage("Loading");

        // Both holders are found before the carousels are added, since each adder puts its view
        // into one of them.
        carouselHolder = rootView.findViewById(R.id.service_carousel_holder);
        bottomMenu = rootView.findViewById(R.id.bottom_menu);


        serviceCarousel = addServiceCarousel(inflater);
        setupCategoryCarousel(inflater);


        // The WebView must be assigned before configWebView and before any category is selected,
        // since selectCategory posts to it.
        webView = rootView.findViewById(R.id.webView1);
        configWebView();
        bottomMenu.setBackgroundColor(
                AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));

        androidx.appcompat.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication) getActivity().getApplication()).getPageTitle());
        actionBar.getCustomView().setBackgroundColor(
                AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
        actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication)
                getActivity().getApplication()).getColor())));


        // Called last because its callback uses categoryCarousel, bottomMenu and, through
        // selectCategory, webView and progressDialog.
        loadCategories();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Offline, only the dialog shows; online, the feedback dialog opens for the feedback item,
        // and super is called in both cases.
        if (!FileHelper.isOnline(context)) {
            FileHelper.showOfflineDialog(context);
        }
        else
        if (item.getItemId() == R.id.action_feedback) {
            FeedbackDialog.newInstance("Service Catalog", currentTitle).show
                    (getFragmentManager(), "FeedbackDialogCV");
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCategories() {
        retrofit2.Callback<ServiceCategoryResponse> callback = new retrofit2.Callback<ServiceCategoryResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ServiceCategoryResponse> call, Response<ServiceCategoryResponse> response) {
                // Stops before the getActivity calls below once the fragment is no longer added.
                if (!isAdded())
                    return;
                // Only a null body or null table counts as failure; zero rows clears the category
                // carousel and leaves nothing selected.
                if (response.body() != null && response.body().getTable() != null) {
                    categories = new ArrayList<>();
                    categories.addAll(response.body().getTable());
                    categoryCarousel.clear();
                    // Normal, darkened and white colours all come from the application's colour
                    // string, except the fixed white.
                    categoryCarousel.setColors(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()),
                            AppUtils.parseDarkenedColor(((MyApplication) getActivity().getApplication()).getColor()), 
                            android.graphics.Color.parseColor("#FFFFFF"));
                    bottomMenu.setBackgroundColor(
                            AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
                    categoryCarousel.addCategories(categories);
                    categoryCarousel.notifyDataSetChanged();
                    // The first category, position 0, is selected automatically, which loads its
                    // services and page.
                    if (categories != null && categories.size() > 0) {
                        selectCategory(0);
                    }
                }
                else {
                    onFailure(call, new Throwable());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ServiceCategoryResponse> call, Throwable t) {
                // loadCategories never shows the progress dialog, so none is dismissed here; the
                // error shows only when checkConnection returns true.
                if (FileHelper.checkConnection(context)) {
                    DialogUtils.showConnectionError(context);
                }

            }
        };
        MainClient.getServiceCatalogCat().enqueue(callback);
    }

    /**
     * Marks the position, shows the dialog that the service callback later dismisses, requests
     * services with one retry allowed, and loads the category page in the WebView.
     */
    private void selectCategory(int pos) {
        categoryCarousel.setSelectedPosition(pos);
        progressDialog.show();
        final ServiceCategory serviceCategory = categoryCarousel.getCategory(pos);
        if (selectedView != null) {
            selectedView.setBackgroundColor(
                    AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
        }
        MainClient.getServiceCatalogCatDetails(serviceCategory.getTitle()).enqueue(
                createServiceCallback(true));

        // For a doc id of 42 this gives "42", so serviceUrl becomes the company value followed by
        // "/ServiceCatItem.aspx?id=42".
        String id = serviceCategory.getDocID() + "";
        // The assignment inside the call also updates currentTitle for the feedback dialog.
        UsageTracker.trackUsage("Service Catalog", currentTitle = serviceCategory.getTitle());
        serviceUrl = User.getInstance().getCompany() + "/ServiceCatItem.aspx?id="+id;
        // Form body with the email sent both as email and userLogin, in the same form the web view
        // client posts after a login redirect.
        String postdata = "email=" + StringUtils.urlEncode(User.getInstance().getEmail()) + "&userPassword=" + StringUtils.urlEncode(User.getInstance().getPasswd()) +
                "&userLogin=" + StringUtils.urlEncode(User.getInstance().getEmail());
        webView.postUrl(serviceUrl, postdata.getBytes());
    }

    /**
     * Builds the category carousel in bottomMenu, which must already be set; taps select the
     * tapped category.
     */
    @SuppressLint("InflateParams")
    private void setupCategoryCarousel(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.scrollcarousel, null);
        v.setTag("carousel2");
        categoryCarousel = new CategoryAdapter(getActivity());
        HorizontialListView listView = v.findViewById(R.id.carousel_list);
        listView.setId(R.id.carousel_bottom_pager);
        listView.setAdapter(categoryCarousel);
        listView.setBackgroundColor(AppUtils.parseColor(
                ((MyApplication) getActivity().getApplication()).getColor()));
        listView.setOnItemClickListener((parent, view, pos, id) -> selectCategory(pos));
        bottomMenu.addView(v);
    }

    // With retry set, an empty result is requested once more for an empty category title
    private retrofit2.Callback<ServiceCatalogResponse> createServiceCallback(boolean retry) {
        // The first request uses retry true; an empty reply sends one more request whose callback
        // has retry false, so at most two requests are made and a second empty reply goes to
        // onFailure. The progress dialog stays shown during the retry.
        return new retrofit2.Callback<ServiceCatalogResponse>() {
            @Override
            public void onResponse(retrofit2.Call<ServiceCatalogResponse> call, Response<ServiceCatalogResponse> response) {
                if (response.body() != null && response.body().getTable() != null &&
                        response.body().getTable().size() > 0) {
                    serviceCarousel.clear();
                    serviceCarousel.addServices((ArrayList) response.body().getTable());
                    serviceCarousel.notifyDataSetChanged();
                    // The dialog is dismissed only once services are shown, or in onFailure.
                    progressDialog.dismiss();
                }
                else {
                    if (retry) {
                        MainClient.getServiceCatalogCatDetails("").enqueue(createServiceCallback(false));
                    }
                    else {
                        onFailure(call, new Throwable("Empty table"));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ServiceCatalogResponse> call, Throwable t) {
                // Dismissed before the connection check, so the dialog closes even when no error
                // dialog is shown.
                progressDialog.dismiss();

                // The error is shown and the service list emptied only when checkConnection
                // returns true.
                if (FileHelper.checkConnection(context)) {
                    DialogUtils.showConnectionError(context);
                    serviceCarousel.clear();
                    serviceCarousel.notifyDataSetChanged();
                }
            }
        };
    }
}
