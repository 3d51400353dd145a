/*
 * Shows a list of App entries fetched from the server and hands taps on them to the host activity
 * through its ResultListener. onCreate creates the apps list, and onCreateView binds that same
 * list to an AppListAdapter and colours the action bar from the application's page title and
 * colour. onResume fetches the list asynchronously and then copies bookmark ids onto entries that
 * match stored "Apps" bookmarks. It fetches only when the list is empty or the stored company name
 * differs from the one used last time, so coming back to the fragment usually keeps the list it
 * already has. A result from a detail screen replaces one entry in place.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.AppListAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.App;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.AppsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.SecurePrefs;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AppsFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Activities that contain this fragment must implement the
 * {@link BaseFragment.ResultListener} interface
 * to handle interaction events.
 */
public class AppsFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach, so the click handler relies on the fragment being
     * attached when a row is tapped.
     */
    private BaseFragment.ResultListener listener;
    /**
     * This one instance is shared with the adapter and is only ever changed in place
     * (clear/addAll, remove/add), which is how the adapter sees updates; assigning a new list here
     * would leave the adapter showing the old one.
     */
    private ArrayList<App> apps;
    private AppListAdapter adapter;
    private Activity activity;
    private TextView noDataView;

    /**
     * Company name used for the last fetch. It starts empty, so a stored name of "X" differs from
     * it on the first resume and triggers a request.
     */
    private String lastCompanyName = "";

    public static AppsFragment newInstance() {
        AppsFragment fragment = new AppsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AppsFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Coming back with an updated app: replace it at its position
        if (requestCode == 42 && resultCode == 1) {
            Bundle extras = data.getExtras();
            int pos = extras.getInt("pos");
            App app = (App) data.getSerializableExtra("app");
            // Removing and then inserting at the same index keeps every other entry where it was;
            // pos is the list index that the click handler put in its bundle, so it only points at
            // the right app while the list is unchanged since the tap.
            apps.remove(pos);
            apps.add(pos, app);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ResultListener; otherwise attaching fails at once with a
            // ClassCastException instead of failing later on a tap.
            listener = (BaseFragment.ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView hands it to the adapter, so the adapter and the fetch
        // callback both work on this instance.
        apps = new ArrayList<>();
        activity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_no_bottom, container, false);

        // The host must be a MainActivity, and its custom action bar view must contain a view with
        // id title.
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            TextView tvTitle = actionBar.getCustomView().findViewById(R.id.title);
            tvTitle.setText(((MyApplication) activity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(
                    AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor())));
        }

        adapter = new AppListAdapter(getActivity(), android.R.layout.simple_list_item_1, apps);

        noDataView = view.findViewById(R.id.tv_no_data);

        //Hard set the adapter to the listView
        ListView listView = view.findViewById(R.id.newsfeed_list);
        // A link containing NATIVE_CAROUSEL is passed as-is with code 1 and no bundle. Any other
        // link is sent as code 2 "webview", with a bundle that carries the app, its list position
        // and its bookmark state.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            Bundle bundle = new Bundle();
            App app = apps.get(
                    position);
            if (app.getLink().contains("NATIVE_CAROUSEL")) {
                listener.onResult(1, app.getLink(), null);
            } else {
                bundle.putString("link", app.getLink());
                bundle.putInt("pos", position);
                bundle.putInt("type", 2);
                bundle.putString("title", app.getTitle());
                bundle.putString("sectionName", "Apps");
                bundle.putBoolean("isBookmarked", app.isBookmarked());
                bundle.putBoolean("bookmarkable", true);

                bundle.putSerializable("app", app);
                bundle.putInt("color", R.color.atos_apps_orange);
                listener.onResult(2, "webview", bundle);
            }
        });
        listView.setAdapter(adapter);
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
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
        DialogFragment feedback;

        // The offline check runs before any menu item is handled, so feedback opens only when
        // online, and super is called in every case.
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else {
            switch (item.getItemId()) {
                case R.id.action_feedback:
                    if (getFragmentManager() != null) {
                        feedback = FeedbackDialog.newInstance("Apps", activity.getTitle().toString());
                        feedback.show(getFragmentManager(), "FeedbackDialogCV");
                    }
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run when the fragment is not added; skipping then avoids starting a request
        // whose callback touches views and the activity.
        if (!isAdded()) {
            return;
        }

        String companyName = SecurePrefs.getSecureObject("company_name", "", String.class);

        // Example: if the list holds 10 apps and the stored company name equals lastCompanyName,
        // no request is made; if the name has changed from "A" to "B", the list is fetched again.
        if (apps == null || apps.isEmpty() || !companyName.equals(lastCompanyName)) {
            MainClient.getApps().enqueue(new Callback<AppsResponse>() {
                @Override
                public void onResponse(Call<AppsResponse> call,
                                       Response<AppsResponse> response) {
                    // A response with a null body or a null table is passed to onFailure by hand,
                    // so it gets the same error handling as a network failure.
                    if (response.body() != null && response.body().getTable() != null) {
                        apps.clear();
                        apps.addAll(response.body().getTable());
                        adapter.notifyDataSetChanged();
                        // This runs after the list is refilled, so bookmark ids are matched
                        // against the new App objects and not the discarded ones.
                        markBookmarkedApps();
                        noDataView.setVisibility(View.GONE);
                    } else {
                        onFailure(call, new Throwable());
                    }
                }

                @Override
                public void onFailure(Call<AppsResponse> call,
                                      Throwable t) {
                    // The request-error dialog appears only when FileHelper.checkConnection
                    // returns true; otherwise the failure is silent here.
                    if (FileHelper.checkConnection(activity)) {
                        DialogUtils.showRequestError(activity);
                    }
                }
            });

            // This is updated when the request is queued, not when it succeeds. If a fetch fails
            // and leaves the list empty, the next resume still retries because the list is empty.
            lastCompanyName = companyName;
        }
    }

    /**
     * Loads every bookmark in category "Apps". For each one it compares the stored App's id with
     * each listed app's id, and on a match it sets that listed app's bookmarkId to the bookmark
     * row's id. For example, a bookmark row 3 holding an app with id 7 gives the listed app 7 a
     * bookmarkId of 3. The returned list of matched apps is not used by onResponse.
     */
    private List<App> markBookmarkedApps() {
        QueryBuilder<Bookmark> qb = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        qb.where(BookmarkDao.Properties.Category.eq("Apps"));
        List<Bookmark> bookmarks = qb.list();
        List<App> bookmarkedApps = new ArrayList<>();
        for (int i = 0; !bookmarks.isEmpty() && i < bookmarks.size(); i++) {
            App bookmarkedApp = (App) bookmarks.get(i).getObj();
            for (App app : apps) {
                if (bookmarkedApp.getId().compareTo(app.getId()) == 0) {
                    app.setBookmarkId(bookmarks.get(i).getId());
                    bookmarkedApps.add(app);
                }
            }
        }
        adapter.notifyDataSetChanged();
        return bookmarkedApps;
    }
}
