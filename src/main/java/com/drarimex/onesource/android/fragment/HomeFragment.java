/*
 * Builds the home screen. It reads the company lists from its arguments, installs a custom action
 * bar, fills the company quick-switch spinner and sets up a two-tab pager. Picking a different
 * company asks for the password if none is held, then points the User singleton at that company
 * and logs in again. A successful login persists the user, token and company to SecurePrefs and
 * restarts through ConnectActivity. A failed one restores the previous company from SecurePrefs.
 * selectedCompanyIndex holds the shared state: the spinner position of the current company, used
 * as an index into both companies and companyUrls, so those two lists must line up position by
 * position.
 */
package com.drarimex.onesource.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ChatBotActivity;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.adapter.HomePagerAdapter;
import com.drarimex.onesource.android.model.Company;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.LoginClient;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.UserResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.support.UsageTracker;
import com.drarimex.onesource.android.ui.AlertUtils;
import com.drarimex.onesource.android.ui.widget.TabLayoutCV;
import com.drarimex.onesource.android.ui.widget.ViewPagerCV;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.CacheStore;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.nostra13.universalimageloader.core.ImageLoader;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends BaseFragment {

    public interface HomeCallback {
        public void onComplete();
    }

    /**
     * Read from the arguments. True shows the spinner and hides the plain company title, false
     * does the reverse.
     */
    private boolean canSwitchServer = false;

    /**
     * Captured in onCreateView and used by every setup helper and by restoreCompanySelection.
     */
    private Activity activity = null;

    /**
     * Parallel lists: position i in companies names the company whose URL is position i in
     * companyUrls.
     */
    private ArrayList<String> companies;
    private ArrayList<String> companyUrls;

    private ViewPager carouselPager;
    /**
     * Updated only after a successful login. Until then it still points at the old company, so
     * cancelling or failing can put the spinner back on it.
     */
    private int selectedCompanyIndex;

    private Spinner quickSwitchSpinner;

    /**
     * Must run after initToolbar and bindViews, because it reads the spinner and the action bar
     * custom view. A null list is replaced by an empty one so the adapter always has a list.
     */
    private void setupCompanySpinner() {

        if (companies == null) {
            companies = new ArrayList<>();
        }

        ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(activity,
                R.layout.home_spinner_textview, companies);
        companyAdapter.setDropDownViewResource(R.layout.home_spinner_dropdown);
        quickSwitchSpinner.setAdapter(companyAdapter);

        // The match ignores case. With companies ["North", "South"] and a user company of "south",
        // the index is 1. An unknown or null name selects 0.
        selectedCompanyIndex = indexOfCompany(User.getInstance().getCompanyName());
        quickSwitchSpinner.setSelection(selectedCompanyIndex);

        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            TextView tv_companyName = actionBar.getCustomView().findViewById(R.id.tv_home_title);
            tv_companyName.setText(User.getInstance().getCompanyName());
            if (canSwitchServer)
                tv_companyName.setVisibility(View.GONE);
            else
                quickSwitchSpinner.setVisibility(View.GONE);

            quickSwitchSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> aParent, View aView, int aPos, long aId) {
                            // A selection equal to selectedCompanyIndex only restyles the view.
                            // This covers the position the spinner reports after setSelection,
                            // including the one from a restore. Only a different position starts a
                            // switch.
                            WebViewActivity.onCompanySelected();

                            updateSelectedSpinnerView();

                            if (selectedCompanyIndex != aPos) {

                                promptPasswordThenSwitch(aPos);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> aParent) {

                        }
                    });
        }
    }

    /**
     * Support method for ReSelect the previous company shown, because users should not lose their previous company selection.
     */
    private void restoreCompanySelection() {
        //Reset previous user company url and name if failure switching company (offline: the offline dialog instead of the alert)
        String companyName = SecurePrefs.getSecureObject("company_name",null, String.class);
        // These are the keys switchCompany writes after a successful login, so they hold the last
        // company that logged in.
        String companyUrl = SecurePrefs.getSecureObject("company",null, String.class);
        // The password alert appears only when there is a connection.
        if (FileHelper.checkConnection(activity))
            AlertUtils.showAlert(activity, "Error", "Invalid password");
        // Resetting the spinner fires the listener with selectedCompanyIndex, which only restyles
        // the view and does not start another switch.
        quickSwitchSpinner.setSelection(selectedCompanyIndex);
        User.getInstance().putCompanyUrl(companyUrl);
        User.getInstance().setCompanyName(companyName);
        // The rolled-back company is written to the in-memory User and then persisted as "user".
        User.getInstance().setQuickswitch(true);
        SecurePrefs.saveSecureObject("user", User.getInstance());
    }

    @SuppressLint("RtlHardcoded")
    private void updateSelectedSpinnerView() {
        // Returns null until the spinner has laid out its selected item, in which case nothing is
        // styled.
        View selectedView = quickSwitchSpinner.getSelectedView();

        if (selectedView != null) {
            Drawable arrowDown = ResourcesCompat.getDrawable(getResources(),
                                                                            R.drawable.arrow_down_spinner_white, null);

            // The cast requires the root of home_spinner_textview to be a TextView.
            TextView tv = (TextView) selectedView;

            tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    arrowDown, null);

            tv.setGravity(Gravity.LEFT);

            selectedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @SuppressLint("InflateParams")
    private void initToolbar() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and installed as the action bar custom view.
        // BaseFragment.setupToolbar later finds the title and icon views inside it.
        View customView = inflater.inflate(R.layout.action_bar_home, null);

        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setCustomView(customView);
        }

        // Starts a network request that decides the icon later, so the icon can change after this
        // method returns.
        loadActionBarIcon(customView);

        ((MainActivity) activity).refreshActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UsageTracker.trackUsage("Home", "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears menu items added by the activity or by other fragments, so the home screen shows
        // none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container,
                false);

        // Setup runs only while attached. Order matters: arguments feed the spinner, and the
        // toolbar and bound views must exist before setupCompanySpinner reads them.
        activity = getActivity();

        if (isAdded() && activity != null) {

            // Arguments
            readArguments();

            // Toolbar
            initToolbar();

            // init views
            bindViews();

            // setup spinner
            setupCompanySpinner();

            // TabLayout
            setupTabs(rootView);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        carouselPager = activity.findViewById(R.id.carousel_pager);
        quickSwitchSpinner = activity.findViewById(R.id.quick_switch_spinner);
    }

    /**
     * Stores only the section number. readArguments then finds no company lists or canSwitchServer
     * flag in these arguments and falls back to null lists and false.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadCompanyLogo(ImageView logoView) {
        // With no URLs, the icon keeps whatever the layout set.
        if (companyUrls == null || companyUrls.size() == 0) {
            return;
        }

        String companyUrl = companyUrls.get(selectedCompanyIndex);

        // The path is appended directly to the company URL, so that URL must end with a slash for
        // the address to be well formed.
        String urlLogo = companyUrl + "SharedFiles/logo-company-mobile.png?token=" + User.getInstance().getToken();

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Initialises the image loader on first use, so this works even if no other screen has set
        // it up.
        if (!imageLoader.isInited()) {
            AppUtils.initImageLoader(getActivity());
        }

        imageLoader.displayImage(urlLogo, logoView);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * A null password, for example one cleared after a refused login, prompts for it. OK stores
     * the typed text, even if empty, and switches. Cancel puts the spinner back on the current
     * company.
     */
    private void promptPasswordThenSwitch(int aPos) {
        //Ask user to confirm password...
        if (User.getInstance().getPasswd() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Please enter your password");

            // Set up the input
            final EditText input = new EditText(getActivity());
            // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);

            builder.setPositiveButton("OK", (dialog, which) ->{
                    User.getInstance().setPasswd(input.getText().toString());
                    switchCompany(aPos);
                });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.cancel();
                            quickSwitchSpinner.setSelection(selectedCompanyIndex);});

            builder.show();
        } else {
             // A password already held in memory is reused without asking.
             switchCompany(aPos);
        }
    }

    private void readArguments() {
        Bundle args = getArguments();

        // Missing keys leave the lists null and canSwitchServer false.
        if (null != args) {
            companies = args.getStringArrayList("companies");
            companyUrls = args.getStringArrayList("companies_url");
            canSwitchServer = args.getBoolean("canSwitchServer", false);
        }
    }

    private void loadActionBarIcon(View customView) {
        // Stays visible until the request ends either way. It is hidden before the isAdded check,
        // so it is hidden even when the fragment has detached.
        final ProgressBar pgActionBar = activity.findViewById(R.id.pg_home_actionbar);
        pgActionBar.setVisibility(View.VISIBLE);

        Call<ResponseBody> call = MainClient.getChatBot();

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                pgActionBar.setVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                // A successful response first starts loading the company logo. A body of "1" then
                // replaces it with a clickable chat bot icon. Any other body leaves the logo.
                if ((response.isSuccessful()) && response.body() != null) {
                    ImageView logoView = customView.findViewById(R.id.home_actionbar_icon);

                    loadCompanyLogo(logoView);

                    try {

                        // The body stream can be read only once, so its text is read just this one
                        // time here. An IOException leaves the logo in place.
                        if (response.body().string().equals("1")) {
                            Drawable icon = ResourcesCompat.getDrawable(getResources(),
                                                                                    R.drawable.icon_chatbot, null);
                            ImageLoader.getInstance().cancelDisplayTask(logoView); // the logo on its way does not cover the chat-bot icon
                            logoView.setImageDrawable(icon);
                            logoView.setOnClickListener(v -> {
                                Intent intent = new Intent(getActivity(), ChatBotActivity.class);
                                startActivity(intent);
                            });
                        }

                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pgActionBar.setVisibility(View.GONE);
            }
        });
    }

    private void setupTabs(View rootView) {

        // The pager lives in this fragment's view and uses the child fragment manager. Its pages
        // are therefore children of this fragment, and BaseFragment treats them as home.
        ViewPagerCV viewPager = rootView.findViewById(R.id.home_tab_viewpager);
        viewPager.setSwipeLocked(false);
        viewPager.setAdapter(new HomePagerAdapter(activity, getChildFragmentManager()));

        TabLayoutCV tabLayout = activity.findViewById(R.id.home_tablayout);
        tabLayout.setupWithViewPager(viewPager);

        int indicatorMarginStart = 40;
        int indicatorMarginEnd = 40;

        setTabMargins(tabLayout, indicatorMarginStart, indicatorMarginEnd);
        // Needs at least two tabs from HomePagerAdapter, otherwise getTabAt returns null. The
        // labels are blanked and the indicator is made transparent.
        tabLayout.getTabAt(0).setText("");
        tabLayout.getTabAt(1).setText("");
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(activity, android.R.color.transparent));
    }

    /**
     * Child 0 of the tab layout is the strip holding the tab views, and only it is adjusted. With
     * left 10 and right 30, the first tab gets start 10 and end 30, the last tab start 30 and end
     * 10, and middle tabs 30 and 30. A single tab takes the first-tab case.
     */
    public void setTabMargins(TabLayoutCV tabLayout, int leftMargin, int rightMargin) {
        View tabStrip = tabLayout.getChildAt(0);

        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripViewGroup = (ViewGroup) tabStrip;

            int tabCount = tabStripViewGroup.getChildCount();

            for (int i = 0; i < tabCount; i++) {
                View tab = tabStripViewGroup.getChildAt(i);

                // Remove the minimum width from each tab
                tab.setMinimumWidth(0);
                tab.setPadding(0, tab.getPaddingTop(), 0, 40); // spacing between Tab text and bottom indicator

                // Apply margins based on position (start/end)
                if (tab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) tab.getLayoutParams();

                    if (i == 0) {
                        // First tab - left margin at start, right margin at end
                        applyMargins(layoutParams, leftMargin, rightMargin);
                    } else if (i == tabCount - 1) {
                        // Last tab - margins swapped
                        applyMargins(layoutParams, rightMargin, leftMargin);
                    } else {
                        // Middle tabs - right margin on both sides
                        applyMargins(layoutParams, rightMargin, rightMargin);
                    }
                }
            }

            // Request layout to apply changes
            tabLayout.requestLayout();
        }
    }

    /**
     * Writes the relative and the absolute margin pairs with the same values.
     */
    private void applyMargins(ViewGroup.MarginLayoutParams layoutParams, int startMargin, int endMargin) {
        layoutParams.setMarginStart(startMargin);
        layoutParams.setMarginEnd(endMargin);
        layoutParams.leftMargin = startMargin;
        layoutParams.rightMargin = endMargin;
    }


    /**
     * Null labels compare as empty strings. For "south" against ["North", "SOUTH"], the first
     * match is at 1. A null name or no match returns 0.
     */
    private int indexOfCompany(String aCompanyName) {

        String label = "";
        if (aCompanyName == null)
            return 0;

        for (int i = 0; i < companies.size(); i++) {
            label = companies.get(i);
            if (label == null)
                label = "";

            if (aCompanyName.compareToIgnoreCase(label) == 0) {
                return i;
            }
        }

        return 0;
    }

    private void switchCompany(final int position) {

        if (getActivity() == null)
            return;

        ((MyApplication) getActivity().getApplication()).setEnabled(true);

        // The four cached feeds are blanked so the next screens do not show the old company's
        // content.
        CacheStore.saveCache(getActivity(), "FeaturedLinks","");
        CacheStore.saveCache(getActivity(), "NewsFeed","");
        CacheStore.saveCache(getActivity(), "HomeSlider","");
        CacheStore.saveCache(getActivity(), "FeedCategories","");

        final String companyName = companies.get(position);

        final String companyUrl = companyUrls.get(position);

        // Set temporal company to renew token
        User.getInstance().setCompanyName(companyName);

        User.getInstance().putCompanyUrl(companyUrl);

        // Only a known company changes the carousel. A showSlider of exactly "False" hides it, and
        // any other value, including null, shows it.
        Company companyInfo =
                ((MyApplication) getActivity().getApplication())
                        .findCompanyByRootUrl(User.getInstance().getCompany());

        // Hide/Show carousel depending on the company setting
        if (companyInfo != null) {
            String slider = companyInfo.getShowSlider();
            if (slider != null && slider.contentEquals("False")) {
                carouselPager.setVisibility(View.GONE);
            } else {
                carouselPager.setVisibility(View.VISIBLE);
            }
        }

        Call<UserResponse> call = LoginClient.checkLogin(User.getInstance()
                .getEmail(), User.getInstance().getPasswd());

        call.enqueue(new Callback<UserResponse>() {

            @Override
            public void onResponse(Call<UserResponse> call,
                                   Response<UserResponse> response) {

                // A non-success status, a missing body, or a null or empty user table all count as
                // a refused login.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().getTable() == null || response.body().getTable().isEmpty()) {

                    // Restores the previous company name and URL from SecurePrefs and resets the
                    // spinner.
                    User.getInstance().setPasswd(null); // the refused password is asked for again at the next switch
                    restoreCompanySelection();
                    return;
                }

                // Update user
                final User user = response.body().getTable().get(0);

                // The first row updates the user. Name and URL are then re-applied, so the chosen
                // company stays set whatever the returned row holds.
                User.updateUser(user);

                User.getInstance().setCompanyName(companyName);

                User.getInstance().putCompanyUrl(companyUrl);

                User.getInstance().setQuickswitch(true);

                // Update locally
                SecurePrefs.saveSecureObject("user", User.getInstance());

                // These keys are what restoreCompanySelection reads, so a later failed switch
                // falls back to this company.
                SecurePrefs.saveSecureObject("token_copy", User.getInstance().getToken());
                SecurePrefs.saveSecureObject("company", User.getInstance().getCompany());
                SecurePrefs.saveSecureObject("company_name", User.getInstance().getCompanyName());

                selectedCompanyIndex = position;

                // The flag is set before ConnectActivity starts, and the current activity
                // finishes, so the app restarts under the new company.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ConnectActivity.class);
                    MyApplication.state.companySwitched = true;
                    startActivity(intent);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // A network failure keeps the entered password in memory, unlike a refused login,
                // and rolls back to the previous company.
                restoreCompanySelection();
            }
        });
    }
}
