/*
 * Shows a list of documents fetched from the server, grouped under category header rows, and marks
 * the ones bookmarked in the local greenDAO store. The documents list is created once in onCreate
 * and shared with the adapter, and both the response handler and loadBookmarks change it in place.
 * onResume chooses between refreshing only bookmark flags and requesting the documents again: it
 * requests them when the list is empty or the stored company name differs from lastCompany. A tap
 * on a document is handed to the host activity through ResultListener, either as a carousel link
 * or as a bundle for a web view.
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
import com.drarimex.onesource.android.adapter.DocumentAdapter;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Document;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.DocumentsResponse;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.FeedbackDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.ListUtils;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.drarimex.onesource.android.support.FileHelper;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DocumentsFragment extends BaseFragment {

    private DocumentAdapter adapter;
    private ArrayList<Document> documents;

    private Activity activity;

    /**
     * The host activity, set in onAttach and cleared in onDetach; openDocument relies on it being
     * set.
     */
    private BaseFragment.ResultListener listener;

    /**
     * Starts empty, so the first onResume with an empty list always sends a request.
     */
    private String lastCompany = "";

    public static DocumentsFragment newInstance() {

        Bundle args = new Bundle();

        DocumentsFragment fragment = new DocumentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ResultListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = (BaseFragment.ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /**
         * The onCreate method is called when the Fragment instance is being created, or
         re-created. Use onCreate() for any standard setup that does not require the activity to be fully created
         */
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so loaded documents outlast view
        // recreation and onResume can reuse them.
        documents = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_feedback, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                activity = getActivity();

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_list_no_bottom, container, false);

        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            TextView tv = actionBar.getCustomView().findViewById(R.id.title);
            tv.setText(((MyApplication) activity.getApplication()).getPageTitle());
            // The bar color comes from the application's stored color string, parsed by
            // AppUtils.parseColor.
            actionBar.getCustomView().
                    setBackgroundColor(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor()));
            actionBar.setBackgroundDrawable(new ColorDrawable(AppUtils.parseColor(((MyApplication) activity.getApplication()).getColor())));
        }

        // Set up the adapter for the list
        adapter = new DocumentAdapter(getActivity(), android.R.layout.simple_list_item_1,
                documents);
        ListView listView = v.findViewById(R.id.newsfeed_list);

        //Set actions listener of the item click
        listView.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    // The position indexes documents directly because the adapter shows this same
                    // list, header rows included.
                    Document document = documents.get(position);

                    // Header rows are not documents and do nothing on tap.
                    if (document.isSection()) {
                        return;//do nothing
                    }

                    openDocument(position, document);

                }
        );

        listView.setAdapter(adapter);

        // Only warns here; onResume still sends its request.
        if(!FileHelper.isOnline(activity))
            FileHelper.showOfflineDialog(activity);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!FileHelper.isOnline(activity)) {
            FileHelper.showOfflineDialog(activity);
        } else {
            if (item.getItemId() == R.id.action_feedback) {
                DialogFragment feedbackFragment = FeedbackDialog.newInstance("Documents",
                        activity.getTitle().toString());
                if (getFragmentManager() != null) {
                    feedbackFragment.show(getFragmentManager(), "FeedbackDialogCV");
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isAdded())
            return;

        // Stored company name; a change of company forces a reload
        String companyName = SecurePrefs.getSecureObject("company_name", "", String.class);

        // Example: data loaded for company A and the user switches to B, so the names differ and
        // the list is fetched again; with the same company only the bookmark flags are refreshed.
        if (documents != null && !documents.isEmpty() && companyName.equals(lastCompany)) {
            //Already loaded
            loadBookmarks();
        } else {
            // Request the documents from the server

            final TextView noDataText = activity.findViewById(R.id.tv_no_data);
            // Stays visible unless at least one category header is inserted below.
            noDataText.setVisibility(View.VISIBLE);

            MainClient.getDocuments().enqueue(
                    new Callback<DocumentsResponse>() {

                        @Override
                        public void onResponse(Call<DocumentsResponse> call, Response<DocumentsResponse> response) {

                            // A missing body or table is handled as a failure, showing the error
                            // dialog when a connection exists.
                            if(response.body() == null || response.body().getTable() == null) {
                                onFailure(call, new Throwable());
                                return;
                            }

                            documents.clear();
                            documents.addAll(response.body().getTable());

                            ArrayList<String> categories = new ArrayList<>();
                            // look for existing categories
                            for (int i = 0; i < documents.size(); i++) {
                                if (!ListUtils.contains(categories, documents.get(i).getCategory())) {
                                    categories.add(documents.get(i).getCategory());

                                    //create category as section in list
                                    Document cat = new Document();
                                    cat.setIsSection(true);
                                    cat.setTitle(documents.get(i).getCategory());

                                    documents.add(i, cat);

                                    noDataText.setVisibility(View.GONE);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            // Flags are applied after the list is rebuilt, since the rebuild
                            // replaces every Document object.
                            loadBookmarks();
                        }

                        @Override
                        public void onFailure(Call<DocumentsResponse> call, Throwable t) {
                            if(FileHelper.checkConnection(activity))
                                DialogUtils.showErrorDialog(activity);
                        }
                    }
            );

            // Updated as soon as the request is queued, before any response arrives.
            lastCompany = companyName;
        }
    }

    private void loadBookmarks() {

        QueryBuilder<Bookmark> queryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();

        queryBuilder.where(BookmarkDao.Properties.Category.eq("Documents"));

        List<Bookmark> bookmarks = queryBuilder.list();

        // All flags are cleared first, so documents whose bookmarks were removed show as
        // unbookmarked.
        for (Document item : documents) {
            item.setBookmarked(false);
        }
        for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
            Document document = (Document) bookmarks.get(i).getObj();
            for (Document item : documents) {
                if (!item.isSection()) {
                    // Matches by exact title equality and skips header rows; every document with
                    // that title is marked.
                    if (document.getTitle().compareTo(item.getTitle()) == 0) {
                        item.setBookmarked(true);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    private void openDocument(int position, Document document) {

        // A link containing "NATIVE_CAROUSEL" goes to the host with code 1 and the raw link and no
        // bundle.
        if (document.getLink().contains("NATIVE_CAROUSEL")) {
            listener.onResult(1, document.getLink(), null);
            return;
        }
        // Extras for the host's web view, sent with code 2 and "webview"; "type" is 4 and "pos" is
        // the list position, header rows included.
        Bundle bundle = new Bundle();
        bundle.putString("link", document.getLink());
        bundle.putInt("pos", position);
        bundle.putInt("type", 4);
        bundle.putString("title", document.getTitle());
        bundle.putBoolean("isBookmarked", document.isBookmarked());
        bundle.putBoolean("bookmarkable", true);
        bundle.putSerializable("doc", document);
        bundle.putInt("color", R.color.atos_documents_blue);
        bundle.putString("sectionName", "Documents");

        listener.onResult(2, "webview", bundle);
    }

}
