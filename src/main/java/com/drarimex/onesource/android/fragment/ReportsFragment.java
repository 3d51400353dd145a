/*
 * Shows the user's reports as a list grouped under category headers, and routes taps either to
 * native screens or to a web view through the host activity's ResultListener. onResume fetches the
 * report list with Retrofit when the list is empty or the stored company name has changed. It then
 * inserts a header row before each new category and marks bookmarked reports from the local
 * greenDAO Bookmark table; otherwise it only re-marks bookmarks. The reports list is shared by
 * reference with ReportAdapter, so every change is followed by notifyDataSetChanged, and list
 * positions index straight into it.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.drarimex.onesource.android.adapter.ReportAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Report;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.ReportsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.ListUtils;
import com.drarimex.onesource.android.util.SecurePrefs;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportsFragment extends BaseFragment{

    /**
     * Backing list for the adapter, mixing header rows (isSection true) and report rows; the same
     * object is handed to ReportAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Report> reports;
    private Activity activity;
    private TextView emptyText;
    private ReportAdapter adapter;
    /**
     * Company name recorded at the last fetch; it starts empty, so a first resume with an empty
     * list always fetches.
     */
    private String lastCompany = "";
    /**
     * Host callback, set in onAttach and cleared in onDetach; the click handlers call it without a
     * null check, so they rely on running only while attached.
     */
    private ResultListener listener;

    public ReportsFragment() {
        // Required empty public constructor
    }

    /**
     * The argument bundle is empty; it only makes getArguments non-null later.
     */
    public static ReportsFragment newInstance() {
        ReportsFragment fragment = new ReportsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here makes a host that does not implement ResultListener fail at attach time
            // instead of on the first tap.
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reports = new ArrayList<>();
        // Required for onCreateOptionsMenu to be called, so the feedback action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_feedback, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_no_bottom, container, false);
        activity = getActivity();

        updateActionBar();
        // Built with the fragment's own reports list, so rows show whatever onResume puts into
        // that list.
        adapter = new ReportAdapter(getActivity(), android.R.layout.simple_list_item_1,
                reports);
        emptyText = view.findViewById(R.id.tv_no_data);


        setupList(view);

        // Starts visible; it is hidden only once a header is inserted or markBookmarks sees a
        // non-empty list.
        emptyText.setVisibility(View.VISIBLE);
        if (!FileHelper.isOnline(activity))
            FileHelper.showOfflineDialog(activity);

        return view;

    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The offline check runs before the item id test, so any menu item shows the offline
        // dialog while offline; every case then falls through to super.
        if (!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else if (item.getItemId() ==  R.id.action_feedback) {
            DialogFragment feedbackDialog = FeedbackDialog.newInstance("Reports", activity.getTitle().toString());
            if (getFragmentManager() != null) {
                feedbackDialog.show(getFragmentManager(), "FeedbackDialogCV");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume, so switching companies elsewhere forces a reload of this list.
        String companyName = SecurePrefs.getSecureObject("company_name", "", String.class);
        // Reuse path: a non-empty list for the same company only refreshes bookmark marks, which
        // may have changed on another screen.
        if(reports != null && !reports.isEmpty() && companyName.equals(lastCompany)){
            markBookmarks();
        } else {
            Call<ReportsResponse> reportCall = MainClient.getReports();
            reportCall.enqueue(new Callback<ReportsResponse>() {
                @Override
                public void onResponse(Call<ReportsResponse> call, Response<ReportsResponse> response) {
                    // A missing body or table is handled as a failure and routed to onFailure
                    // below.
                    if (response.body() != null && response.body().getTable() != null) {
                        //add all reports of the user to the list
                        reports.clear();
                        reports.addAll(response.body().getTable());
                        // Headers are inserted while iterating: after a header goes in at index i,
                        // the next index is the report that caused it, whose category is now
                        // recorded. Example: A(X), B(X), C(Y) becomes header X, A, B, header Y, C.
                        // A category that reappears after a different one gets no second header,
                        // so grouping follows the server's order.
                        ArrayList<String> categories = new ArrayList<>();
                        //now add a section title for every group of reports the user has
                        for (int i = 0; i < reports.size(); i++) {
                            //verify if the Category of the current report already has a section title
                            if (!ListUtils.contains(categories, reports.get(i).getCategory())) {
                                categories.add(reports.get(i).getCategory());
                                Report section = new Report();
                                section.setIsSection(true);
                                section.setTitle(reports.get(i).getCategory());
                                reports.add(i, section);
                                emptyText.setVisibility(View.GONE);
                            }
                        }
                        // The adapter holds this same list, so notifying is enough to show the new
                        // rows and headers.
                        adapter.notifyDataSetChanged();
                        markBookmarks();
                    } else
                        onFailure(call, new Throwable());
                }

                @Override
                public void onFailure(Call<ReportsResponse> call, Throwable t) {
                    // An error dialog is shown only when checkConnection passes.
                    if (FileHelper.checkConnection(activity))
                        DialogUtils.showErrorDialog(activity);
                }
            });
            // Recorded as soon as the request is sent, before its result is known; the next resume
            // refetches only if the list is still empty or the company changes again.
            lastCompany = companyName;
        }
    }

    /**
     * Packs the chosen row, the report itself as Serializable, a fixed type value and a color
     * resource into a bundle, then asks the host for result code 2 with target "webview".
     */
    private void openReport (int position) {
        Bundle b = new Bundle();
        // position indexes reports directly because the adapter is backed by the same list; the
        // click handler has already excluded header rows.
        Report item = reports.get(position);
        b.putString("link", item.getLink());
        b.putString("title", item.getTitle());
        b.putString("sectionName", "Reports");
        b.putBoolean("isBookmarked", item.isBookmarked());
        b.putSerializable("report", item);
        b.putInt("type", 3);
        b.putBoolean("bookmarkable", true);
        b.putInt("color", R.color.atos_reports_blue);
        b.putString("Reports", item.getTitle());
        listener.onResult(2, "webview", b);
    }

    private void updateActionBar(){
        // Requires the host to be MainActivity and its custom bar view to contain the R.id.title
        // TextView.
        ActionBar actionBar = ((MainActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            /*Set up the title and colours of the custom action bar*/
            ((TextView)actionBar.getCustomView().findViewById(R.id.title)).setText(((MyApplication)activity.getApplication()).getPageTitle());
            actionBar.getCustomView().setBackgroundColor(AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication)activity.getApplication()).getColor())));
        }
    }

    /**
     * Rebuilds bookmark state from the Bookmark rows whose category is "Reports". Every row is
     * cleared first, then each non-header row whose id matches a stored bookmark's Report gets
     * that bookmark's id; the cost grows with bookmarks times rows.
     */
    private void markBookmarks(){
        QueryBuilder<Bookmark> qb = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        qb.where(BookmarkDao.Properties.Category.eq("Reports"));
        List<Bookmark> bookmarks = qb.list();
        for (Report report : reports) {
            // Clearing first means a bookmark removed on another screen no longer shows here.
            report.setBookmarkId(null);
            report.setBookmarked(false);
        }
        for (int j = 0; !bookmarks.isEmpty() && j < bookmarks.size(); j++) {
            // The stored object is cast to Report, so bookmarks in this category must hold Report
            // instances.
            Report bookmarkedReport = (Report) bookmarks.get(j).getObj();
            for (Report report : reports) {
                // Header rows are skipped because they carry no report id.
                if (!report.isSection() && bookmarkedReport.getId().compareTo(report.getId()) == 0) {
                    report.setBookmarkId(bookmarks.get(j).getId());
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (!reports.isEmpty())
            emptyText.setVisibility(View.GONE);
    }

    private void setupList(View view) {
        ListView lv = view.findViewById(R.id.newsfeed_list);
        // Header rows do nothing. A link containing NATIVE_CAROUSEL is passed through unchanged
        // with code 1, and four titles map to fixed native keys (Service Catalog with code 2, the
        // rest with 1). Any other row opens as a web report.
        lv.setOnItemClickListener((parent, itemView, position, id) -> {
            if (reports.get(position).isSection()) return;
            String title = reports.get(position).getTitle();
            // getLink is called on every non-header row before the title checks, so each report
            // row needs a non-null link.
            if(reports.get(position).getLink().contains("NATIVE_CAROUSEL"))
                listener.onResult(1, reports.get(position).getLink(), null);
            else if (title.contentEquals("Roadmaps")) {
                listener.onResult(1, "NATIVE_ROADMAPS", null);
            } else if (title.contentEquals("Timelines")) {
                listener.onResult(1, "NATIVE_TIMELINES", null);
            } else if (title.contentEquals("Executive Dashboard")) {
                listener.onResult(1, "NATIVE_TDASHBOARD", null);
            } else if (title.contentEquals("Service Catalog")){
                listener.onResult(2, "NATIVE_SERVICECATALOG" , null);
            } else
                openReport(position);
        });
        // The listener and adapter are attached to the view's ListView, so both are set again each
        // time onCreateView runs.
        lv.setAdapter(adapter);
    }
}
