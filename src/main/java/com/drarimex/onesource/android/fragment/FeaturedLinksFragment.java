/*
 * Shows featured links in a three-column grid and requests them from the server each time the view
 * is created, refilling one list shared with the adapter. After a good response, if the
 * application's enabled flag is set and the user has a home feature role, it opens that feature
 * once through MainActivity and then clears the flag. Taps on links go to
 * MainActivity.openFeaturedLink with the link's title, URL and position.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.adapter.FeaturedLinkAdapter;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.model.FeaturedLink;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.FeaturedLinksResponse;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.widget.GridLayoutManagerCV;
import com.drarimex.onesource.android.util.SecurePrefs;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeaturedLinksFragment extends Fragment implements FeaturedLinkAdapter.OnLinkClickListener {

    private FeaturedLinkAdapter adapter;
    private ArrayList<FeaturedLink> featuredLinks;

    private Activity activity;

    private void initComponents(View v) {
        RecyclerView rvFeaturedLinks = v.findViewById(R.id.rv_featured_links);
        // Three columns per row.
        rvFeaturedLinks.setLayoutManager(new GridLayoutManagerCV(activity, 3));

        // This list is shared with the adapter, so later updates change it in place and then
        // notify.
        featuredLinks = new ArrayList<>();
        adapter = new FeaturedLinkAdapter(activity, featuredLinks, this);
        rvFeaturedLinks.setAdapter(adapter);

        // Runs right after setup, before any links are requested, and its body is empty.
        onLinksLoaded();
    }

    public static FeaturedLinksFragment newInstance() {
        Bundle args = new Bundle();

        FeaturedLinksFragment fragment = new FeaturedLinksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_featured_links, container, false);

        activity = getActivity();
        initComponents(v);

        // A new request is made on every view creation; nothing is cached between views.
        loadFeaturedLinks();

        return v;
    }

    private void loadFeaturedLinks() {
        MainClient.getFeaturedLinks().enqueue(
                new Callback<FeaturedLinksResponse>() {

                    @Override
                    public void onResponse(Call<FeaturedLinksResponse> call, Response<FeaturedLinksResponse> response) {

                        // Cleared before the body check, so a failed response also leaves the grid
                        // empty.
                        featuredLinks.clear();


                        if (response.body() == null || response.body().getTable() == null) {
                            onFailure(call, new Throwable());
                            return;
                        }

                        featuredLinks.addAll(response.body().getTable());
                        adapter.notifyDataSetChanged();

                        if(((MyApplication) activity.getApplication()).isEnabled()) {
                            // Objects.toString turns a null role into "", which skips the
                            // auto-open below.
                            String feature = java.util.Objects.toString(User.getInstance().getHomeFeatureRole(), "");
                            int pos = -1;
                            if (!feature.isEmpty()) {
                                for (int i = 0; i < featuredLinks.size(); i++) {
                                    // A link matches if it equals the role as is or with the
                                    // company prepended; example: company "C" and link "/p" give
                                    // "C/p". The last match wins, and pos stays -1 when none
                                    // match, yet the feature is still opened.
                                    String relativeToCompany = User.getInstance().getCompany() + featuredLinks.get(i).getLink();
                                    if(featuredLinks.get(i).getLink().equals(feature) || relativeToCompany.equals(feature)) {
                                        pos = i;
                                    }
                                }
                                ((MainActivity) activity).openFeaturedLink("Init Feature Role", feature, pos);

                                ((MyApplication) activity.getApplication()).setEnabled(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<FeaturedLinksResponse> call, Throwable t) {

                        featuredLinks.clear();
                        adapter.notifyDataSetChanged();
                        
                        // The error dialog appears only when checkConnection returns true.
                        if (FileHelper.checkConnection(activity))
                            DialogUtils.showErrorDialog(activity);
                    }
                }
        );
    }

    @Override
    public void onLinkClick(FeaturedLink link, int position) {
        ((MainActivity) activity).openFeaturedLink(link.getTitle(), link.getLink(), position);
    }

    public void onLinksLoaded() {
    }
}
