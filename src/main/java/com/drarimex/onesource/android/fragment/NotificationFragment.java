/*
 * Opens the one notification passed in the arguments under the key "notif", and otherwise shows a
 * no-data message. onCreateView installs a custom action bar with the app's page title and color,
 * replaces "http:" with "https:" in the link, and then dispatches on the notification's category.
 * URL and HTML notifications go to the host's ResultListener as "webview" requests, FLASH starts
 * MyScrollView with the message, and FILE looks up SharePoint credentials for the link's host
 * before downloading. The options menu offers a feedback dialog that opens only when the device is
 * online.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.model.SPConfig;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;
import com.drarimex.onesource.android.ui.MyScrollView;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationFragment extends BaseFragment {

    private Activity activity;
    private ResultListener listener;

    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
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
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_no_bottom, container, false);

        activity = getActivity();
        if(activity!=null){
            // Setting toolbar and title
            ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because it becomes the action bar's custom view, which
                // the lint suppression above allows.
                final View v = li.inflate(R.layout.action_bar_home, null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // This transparent background is replaced below by a color drawable in the app's
                // color.
                actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null));
                actionBar.setCustomView(v);
                final TextView textView = view.findViewById(R.id.tv_no_data);
                final TextView textViewTitle = actionBar.getCustomView().findViewById(R.id.title);
                textViewTitle.setText(((MyApplication) getActivity().getApplication()).getPageTitle());
                actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor()));
                actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) getActivity().getApplication()).getColor())));

                // newInstance always sets a bundle, so the no-data message appears mainly when
                // that bundle has no "notif" entry.
                Bundle b = getArguments();
                if (b != null) {
                    Notification n = (Notification) b.getSerializable("notif");
                    if(n!=null) {
                        n.setLink(n.getLink().replace("http:","https:"));
                        openNotification(n);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    textView.setVisibility(View.VISIBLE);
                }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The offline check comes before the item check, so while offline any menu item shows the
        // offline dialog, and the call still reaches super.
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else if (item.getItemId() == R.id.action_feedback) {
            // Create and show the dialog.
            DialogFragment newFragment = FeedbackDialog.newInstance("Notifications", activity.getTitle().toString());
            if (getFragmentManager() != null)
                newFragment.show(getFragmentManager(), "FeedbackDialogCV");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null category, or one not handled below, opens nothing.
     */
    private void openNotification(Notification n) {
        String contentString;
        String category = n.getCategory();
        if(category!=null) {
        // One bundle serves both the URL and the HTML case.
        Bundle b = new Bundle();
            switch (category) {
                case "URL":
                    contentString = n.getLink();
                    if (contentString.startsWith("/")) {
                        contentString = User.getInstance().getCompany() + contentString;
                    } else if (contentString.startsWith("www")) {
                        contentString = "https://" + contentString;
                    }
                    b.putString("link", contentString);
                    b.putString("title", n.getTitle());
                    listener.onResult(2, "webview", b);
                    break;
                case "FLASH":
                    // FLASH notifications open a separate activity that shows the message text
                    // rather than a link.
                    Intent i = new Intent(getActivity(), MyScrollView.class);
                    Bundle flashExtras = new Bundle();
                    flashExtras.putString("content", n.getMsg());
                    flashExtras.putString("title", n.getTitle());
                    i.putExtras(flashExtras);
                    startActivity(i);
                    break;
                case "FILE":
                    // Look up SharePoint credentials for the file link, download without them otherwise
                    final String url = n.getLink();

                    MainClient.getSharePointConfiguration().enqueue(new Callback<SPConfigResponse>() {
                        @Override
                        public void onResponse(Call<SPConfigResponse> call, Response<SPConfigResponse> response) {
                            if (response.body() != null && response.body().getTable()!=null
                                    && response.body().getTable().size()>0) {
                                List<SPConfig> configs = response.body().getTable();
                                // A PDF under "SharedFiles" is downloaded without credentials even
                                // when configurations exist.
                                if(url.contains("SharedFiles") && url.endsWith(".pdf")) {
                                    downloadFile(url, null, null);
                                } else {
                                    boolean isUrlFound = false;
                                    for (SPConfig config : configs) {
                                        // The configured value must equal the link's whole host,
                                        // ignoring case, and the first match wins; a link with no
                                        // host never matches, because equalsIgnoreCase returns
                                        // false for null.
                                        if (config.getUrlContains().equalsIgnoreCase(Uri.parse(url).getHost())) {
                                            downloadFile(url, config.getLogin(), config.getPassword());
                                            isUrlFound = true;
                                            break;
                                        }
                                    }
                                    // With no matching host the download falls back to having no
                                    // credentials.
                                    if(!isUrlFound) {
                                        onFailure(call, new Throwable());
                                    }
                                }
                            } else {
                                onFailure(call, new Throwable());
                            }
                        }

                        @Override
                        public void onFailure(Call<SPConfigResponse> call, Throwable t) {
                            // Every failure path, network error, empty table or no matching host,
                            // ends in a download without credentials.
                            downloadFile(url, null, null);
                        }
                    });
                    break;
                case "HTML":
                    // For HTML notifications both "link" and "content" carry the same link.
                    String urlContent = n.getLink();
                    contentString = n.getLink();
                    b.putString("link", urlContent);
                    b.putString("content", contentString);
                    b.putString("title", n.getTitle());
                    listener.onResult(2, "webview", b);
                    break;
            }
        }
    }

    private void downloadFile(String url, String login, String password) {
        if (!isAdded())
            return; // the user has left the screen before the file's credentials came
        Toast.makeText(getActivity(), getResources().getString(R.string.document_loading),
                Toast.LENGTH_SHORT).show();
        // The fragment is wrapped in a HostCallbackAdapter and passed to UsageTracker.openFile
        // with the link and any credentials; both credentials are null when none were found.
        UsageTracker.openFile(getActivity(), new HostCallbackAdapter(this), url, login, password);
    }


}
