/*
 * Runs the app's main screen: a navigation drawer, a container where section fragments are
 * swapped, a home carousel that pages itself, and a survey banner. onCreate reads the company
 * extras, sets up the window, drawer and carousel, and starts the slider download. onResume
 * applies the two-hour inactivity timeout, passes notification extras to the drawer and asks for a
 * survey. Drawer picks, featured links and fragment results all end in onNavigationItemSelected or
 * onResult, which build or reuse a fragment by tag and call replaceFragment. Along the way they
 * keep currentTag and previousTag, which onBackPressed uses to restore the drawer selection. The
 * carousel Timer and Handler created during setup are released in onDestroy.
 */
package com.drarimex.onesource.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.NavigationDrawerFragment;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.listener.BackPressListener;
import com.drarimex.onesource.android.fragment.AppsFragment;
import com.drarimex.onesource.android.fragment.BaseFragment;
import com.drarimex.onesource.android.fragment.BookmarksFragment;
import com.drarimex.onesource.android.fragment.CarouselFragment;
import com.drarimex.onesource.android.fragment.ContactDetailFragment;
import com.drarimex.onesource.android.fragment.ContactListFragment;
import com.drarimex.onesource.android.fragment.DashboardFragment;
import com.drarimex.onesource.android.fragment.DocumentsFragment;
import com.drarimex.onesource.android.fragment.HomeFragment;
import com.drarimex.onesource.android.fragment.NewsFeedFragment;
import com.drarimex.onesource.android.fragment.NotificationFragment;
import com.drarimex.onesource.android.fragment.ReportsFragment;
import com.drarimex.onesource.android.fragment.RoadmapFragment;
import com.drarimex.onesource.android.fragment.RoadmapFragment2;
import com.drarimex.onesource.android.fragment.RssFeedFragment;
import com.drarimex.onesource.android.fragment.ServiceCatalogFragment;
import com.drarimex.onesource.android.fragment.SettingsFragment;
import com.drarimex.onesource.android.fragment.WebViewFragment;
import com.drarimex.onesource.android.model.HomeFeed;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.model.Survey;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.HomeCarouselResponse;
import com.drarimex.onesource.android.restclient.responses.SurveyResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.ActivityTransitions;
import com.drarimex.onesource.android.ui.carousel.HomeFeedPagerAdapter;
import com.drarimex.onesource.android.ui.widget.SurveyCV;
import com.drarimex.onesource.android.ui.widget.TabLayoutCV;
import com.drarimex.onesource.android.ui.widget.ViewPagerCV;
import com.drarimex.onesource.android.util.DialogUtils;
import com.drarimex.onesource.android.util.PermissionUtils;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main activity for OneSource Android, takes control of managing the {@link NavigationDrawerFragment DrawerListFragment} and the currents subsections
 */

public class MainActivity extends SessionExpiryActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, BaseFragment.ResultListener, NativeTabs {
    /**
     * Root content view, looked up in onCreate and handed to the drawer's setUp, so it must be
     * found before setupNavigationDrawer runs.
     */
    private CoordinatorLayout mainContent;
    /**
     * The activity itself, set in onCreate; the network callbacks use it for connection checks.
     */
    private Context context;
    /**
     * Last navigation target other than logout; showLogoutDialog reselects it so the drawer goes
     * back to the section still on screen.
     */
    private String currentLink;
    /**
     * Tag of the section shown before currentTag; onBackPressed restores the drawer selection and
     * currentTag from it.
     */
    private String previousTag;
    /**
     * Tag of the section now in the container; the RSS case and onBackPressed compare against it.
     */
    private String currentTag;
    /**
     * Reset to true at the start of every onNavigationItemSelected call; only Home, link web
     * pages, the webview tag and notifications set it false.
     */
    public boolean addToBackStack = true;

    // NavigationDrawerFragment
    private NavigationDrawerFragment drawerFragment;
    /**
     * Fragment found in the container at the last back press or navigation, or the one just
     * chosen.
     */
    private Fragment currentFragment;
    /**
     * Company names and URLs from the launching intent, passed unchanged to every HomeFragment as
     * arguments; null if the extra was absent.
     */
    private ArrayList<String> companies;
    private ArrayList<String> companyUrls;
    /**
     * Defaults to false when the launching intent lacks the extra.
     */
    private boolean canSwitchServer;
    /**
     * Chooses which branch updateTabLayout applies; set only through setUseCollapsedTabs.
     */
    private boolean collapsedTabs;

    /**
     * Survey banner, made visible only after a survey with a non-empty id arrives.
     */
    private SurveyCV surveyView;

    /**
     * Created in setupCarousel; loadHomeSlider and the auto-scroll runnable both depend on it
     * existing first.
     */
    private HomeFeedPagerAdapter carouselAdapter;
    /**
     * One-shot timer. A cancelled Timer cannot be scheduled again, so each reschedule replaces it;
     * onDestroy cancels the current one.
     */
    private Timer carouselTimer;
    /**
     * Main-thread handler. Timer tasks run on the timer's own thread, so they post here and the
     * pager is only touched on the UI thread.
     */
    private Handler handler;
    /**
     * Advances the carousel one page, wrapping to the first page after the last.
     */
    private Runnable carouselRunnable;
    /**
     * Scratch value for the runnable; it is reread from the pager on every tick.
     */
    private int carouselPosition;

    /**
     * Asks the server for a survey for the user's token and fills the banner from the first row of
     * the reply.
     */
    private void loadSurvey() {
        User.getInstance().getCompany();
        User.getInstance().getToken();

        // A user with a company goes to getSurveyForUserToken; a user without one goes to the Us
        // variant.
        if (User.getInstance().getCompany() != null) {
            MainClient.getSurveyForUserToken(User.getInstance().getToken()).enqueue(new Callback<SurveyResponse>() {
                @Override
                public void onResponse(Call<SurveyResponse> call, Response<SurveyResponse> response) {
                    // Only the first table row is used; a missing body or an empty table sends the
                    // call to onFailure, which just logs.
                    if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                        Survey survey = response.body().getTable().get(0);

                        // A survey whose id is the empty string leaves the banner as it was.
                        if (!survey.getId().equals("")) {
                            surveyView.setSurveyId(survey.getId());
                            surveyView.setSurveyIntro(survey.getIntro());
                            surveyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        onFailure(call, new Throwable("Empty response"));
                    }
                }

                @Override
                public void onFailure(Call<SurveyResponse> call, Throwable t) {
                    Log.e("onFailure", t.getMessage());
                }
            });
        } else {
            // In this branch an empty reply is dropped without logging, unlike the company branch
            // above.
            MainClient.getSurveyForUserTokenUs(User.getInstance().getToken()).enqueue(new Callback<SurveyResponse>() {
                @Override
                public void onResponse(Call<SurveyResponse> call, Response<SurveyResponse> response) {
                    if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                        Survey survey = response.body().getTable().get(0);

                        if (!survey.getId().equals("")) {
                            surveyView.setSurveyId(survey.getId());
                            surveyView.setSurveyIntro(survey.getIntro());
                            surveyView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SurveyResponse> call, Throwable t) {
                    Log.e("onFailure", t.getMessage());
                }
            });
        }
    }

    /**
     * Builds the carousel pager, starts its auto-advance, and restarts the countdown whenever the
     * user or the auto-advance moves a page.
     */
    private void setupCarousel() {
        final ProgressBar progressBar = findViewById(R.id.carousel_progress_bar);

        final ViewPager carouselView = findViewById(R.id.carousel_pager);
        carouselAdapter = new HomeFeedPagerAdapter(getSupportFragmentManager());
        carouselView.setAdapter(carouselAdapter);
        // Keeps up to five pages on each side of the current one alive, so nearby slides are not
        // rebuilt while paging.
        carouselView.setOffscreenPageLimit(5);
        // Creates the handler, the runnable and the first timer. The listener below cancels
        // carouselTimer, so it has to exist before any scroll event.
        startCarouselAutoScroll(carouselView);

        carouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any scroll state change (drag, settle or idle) restarts the four-second
                // countdown. A user swipe therefore delays the next auto-advance, and the smooth
                // scroll started by the runnable reschedules the following tick, which keeps the
                // loop going.
                carouselTimer.cancel();
                carouselTimer = new Timer();

                carouselTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(carouselRunnable);
                    }
                }, 4000);
            }
        });

        // Raises the progress bar above the pager in drawing order so the slides do not hide it.
        progressBar.bringToFront();
    }

    /**
     * Unchecked casts: a missing extra gives null lists, which are passed to HomeFragment as they
     * are.
     */
    private void readIntentExtras() {
        companies = (ArrayList<String>) getIntent().getSerializableExtra("companies");
        companyUrls = (ArrayList<String>) getIntent().getSerializableExtra("companies_url");
        canSwitchServer = getIntent().getBooleanExtra("canSwitchServer", false);
    }

    /**
     * Downloads the home slides and replaces the adapter's content with them in one step: clear,
     * add, then notify.
     */
    private void loadHomeSlider() {
        MainClient.getHomeSlider().enqueue(new Callback<HomeCarouselResponse>() {
            @Override
            public void onResponse(Call<HomeCarouselResponse> call, Response<HomeCarouselResponse> response) {
                if (response.body() != null && response.body().getTable() != null && response.body().getTable().size() > 0) {
                    // The cast assumes the response table is an ArrayList of HomeFeed.
                    ArrayList<HomeFeed> data = (ArrayList<HomeFeed>) response.body().getTable();
                    carouselAdapter.clear();
                    carouselAdapter.addFeeds(data);
                    carouselAdapter.notifyDataSetChanged();
                } else {
                    onFailure(call, new Throwable("Empty table"));

                }
            }

            @Override
            public void onFailure(Call<HomeCarouselResponse> call, Throwable t) {
                // When the device is online the pager is refreshed with whatever the adapter
                // already holds; offline it is left untouched.
                if (FileHelper.checkConnection(context)) {
                    carouselAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Logs out without waiting for the server: the logout request's result is ignored, while local
     * cookies are cleared and the connect screen opens at once.
     */
    private void performLogout() {
        MainClient.logout().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }
        });

        // Clear cookies
        SecurePrefs.saveObject("cookiesInside", null);

        // Marks the next screen as reached by logout; onResume writes it back to false when this
        // activity resumes.
        SecurePrefs.saveSecureObject("fromLogout", true);
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("logout", true);
        startActivity(intent);
        // Finishing removes this activity so Back from the connect screen cannot return to the
        // signed-in screen.
        finish();
    }

    /**
     * Lets content draw under a translucent status bar and installs the toolbar as the action bar.
     * It needs setContentView first because it looks up the toolbar view.
     */
    private void setupWindow() {
        Window window = getWindow();
        // The flag is OR-ed into the existing window attributes, so other flags already set are
        // kept.
        window.getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);

        // The sections write their title into the bar's custom view: a section restored when the phone turns needs it before Home sets its own
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Title text is disabled above, so sections show their titles only through this custom
        // layout.
        getSupportActionBar().setCustomView(R.layout.action_bar_home);
    }

    /**
     * Asks for confirmation before logging out; cancelling or choosing No leaves everything as it
     * was.
     */
    private void showLogoutDialog() {
        // The logout pick does not change currentLink, so this moves the drawer selection back to
        // the section still showing.
        drawerFragment.selectByLinkUrl(currentLink);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage("\nAre you sure you want to log out?\n\n");
        builder.setCancelable(true);

        builder.setNegativeButton("No", null);

        builder.setPositiveButton("Yes",
                (dialog, which) -> {
                    performLogout();
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tries to clean the app folder in the device storage if allowed
     */
    private void clearStorageIfPermitted() {
        // Without the permission nothing is deleted; onRequestPermissionsResult calls this again
        // after a grant.
        if (PermissionUtils.hasStoragePermission(this)) {
            clearOneSourceFolder();
        }
    }

    /**
     * Clears all files stored in the OneSource downloads folder
     */
    public void clearOneSourceFolder() {
        // Deletes the app's OneSource download folder, choosing its location from the external
        // storage state.
        String state = Environment.getExternalStorageState();
        File folder = null;
        // A null storage state uses Downloads/OneSource under the data directory; any other state
        // uses Downloads/OneSource under this app's external files directory.
        if (state == null) {
            String oldFolder = new File(android.os.Environment.getDataDirectory() + "/Downloads/").toString();
            folder = new File(oldFolder + "/OneSource");
        } else if (Environment.getExternalStorageState() != null) {
            String newFolder = this.getExternalFilesDir(null).toString() + "/Downloads/";
            folder = new File(newFolder + "/OneSource");
        }

        // Stays null only if neither branch ran, in which case nothing is deleted.
        if (folder != null) {
            deleteRecursively(folder);
        }
    }

    /**
     * Handles the reply from TabFeaturedActivity, which onNavigationItemSelected starts with
     * request code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 carries a chosen link; any other result is ignored.
        if (requestCode == 1 && resultCode == 1) {
            String title = data.getStringExtra("title");
            String link = data.getStringExtra("link");

            // Null becomes empty so the contains checks in openFeaturedLink cannot fail. An empty
            // link matches none of its keywords, so with the default pos 0 it reopens
            // TabFeaturedActivity through NATIVE_TABFEATUREDTAG.
            if (link == null) {
                link = "";
            }

            // A missing pos reads as 0, not -1, so it still counts as a featured-link position.
            int pos = data.getIntExtra("pos", 0);
            openFeaturedLink(title, link, pos);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ACTIVITY BASICS

    @Override
    public void onBackPressed() {
        // A fragment implementing BackPressListener handles back entirely. Otherwise Home finishes
        // the activity, an empty stack or the featured tag returns to Home, and any other case
        // pops one entry.
        FragmentManager fm = getSupportFragmentManager();
        currentFragment = fm.findFragmentById(R.id.container);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Reads the container directly rather than using currentFragment, although both come from
        // the same lookup.
        if (fragment instanceof BackPressListener) {
            ((BackPressListener) fragment).onBackPressed();
        } else {

            if (currentFragment != null) {
                if ("NATIVE_HOME".equals(currentFragment.getTag())) {
                    finish();
                }
            }

            // With nothing on the back stack, back reselects Home through the drawer instead of
            // leaving.
            if (fm.getBackStackEntryCount() == 0) {
                drawerFragment.selectItem("NATIVE_HOME");
            } else if (currentTag != null && currentTag.equals("NATIVE_TABFEATUREDTAG")) {
                drawerFragment.selectItem("NATIVE_HOME");
            } else {
                if (currentFragment != null) {
                    fm.popBackStack();
                } else {
                    super.onBackPressed();
                }
                // Drawer selection and currentTag return to previousTag, which keeps its value, so
                // a second back in a row sees the same previousTag.
                drawerFragment.selectByLinkUrl(previousTag);
                currentTag = previousTag;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content is set; overlay lets content run
        // under the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        context = this;

        readIntentExtras();

        setContentView(R.layout.activity_main);
        // The drawer is found here and again in setupNavigationDrawer; both lookups use the same
        // container id.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Runs after setContentView because it looks up the toolbar in the inflated layout.
        setupWindow();

        this.setTitle(getResources().getString(R.string.app_title));

        // Each launch wipes earlier downloads when storage permission is already held.
        clearStorageIfPermitted(); // Clean up the app storage folder

        // Must come before setupNavigationDrawer, which passes mainContent to the drawer.
        mainContent = findViewById(R.id.main_content);
        setupNavigationDrawer();
        SecurePrefs.saveObject(getString(R.string.first_launch), true);
        surveyView = findViewById(R.id.surveyCV);
        MyApplication.instance.flagOne = false;

        // The carousel must be built before loadHomeSlider, whose callback writes into
        // carouselAdapter.
        setupCarousel();
        loadHomeSlider();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the pause time so onResume can measure how long the app stayed in the background.
        SecurePrefs.saveObject("lastPause", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending tick and drops any runnable already posted, so nothing moves the
        // pager after the activity is destroyed.
        carouselTimer.cancel();
        handler.removeCallbacks(carouselRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is treated as the storage permission request.
        if (requestCode == 1) { // if it's the storage permission
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                clearStorageIfPermitted();
            } else {
                DialogUtils.showConfirmDialog(this, "Storage permission", "It's necessary to download files", new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        clearStorageIfPermitted();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Defaults to -1 when no pause was ever recorded, which skips the timeout check.
        Long lastPause = SecurePrefs.getObject("lastPause", -1L, Long.class);

        // Elapsed time is truncated to whole hours: 7,300,000 ms gives 2 and times out, while
        // 7,199,999 ms gives 1 and does not. The check applies only when the user has the timeout
        // enabled.
        if (User.getInstance().isTimeoutEnabled() && (lastPause > -1L) && ((int) ((System.currentTimeMillis() - lastPause) / (60 * 60 * 1000)) >= 2)) {
            // Marks the session as timed out before control goes to the connect screen.
            SecurePrefs.saveObject("timedOut", true);
            Intent intent = new Intent(this, ConnectActivity.class);
            startActivity(intent);
            ActivityTransitions.apply(this);
            // finish() does not return early, so the notification and survey steps below still run
            // on this pass.
            finish();
        }

        // An intent launched from a notification tells the drawer to open the notifications
        // section on load, carrying that notification.
        if (getIntent() != null && getIntent().getBooleanExtra("fromNotif", false)) {
            drawerFragment.setOpenNotificationsOnLoad(true);
            Notification notification = (Notification) getIntent().getSerializableExtra("notif");
            drawerFragment.setNotification(notification);
        }

        // Clears the logout marker set by performLogout once this screen is back in front.
        SecurePrefs.saveSecureObject("fromLogout", false);

        // Asks for a survey on every resume, so the banner can appear without a restart.
        loadSurvey();
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void setupNavigationDrawer() {
        // Set up the drawer.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Only setUp is guarded; the back-stack listener below still uses drawerFragment.
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout), mainContent);
        }

        // On every back-stack change the toolbar button is rewired: back while entries exist, open
        // the drawer when the stack is empty.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Toolbar toolbar = findViewById(R.id.home_toolbar);

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Hides the drawer indicator so the up arrow shows and the button acts as back.
                drawerFragment.drawerToggle.setDrawerIndicatorEnabled(false);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // The navigation button then behaves exactly like the device Back key.
                toolbar.setNavigationOnClickListener(v -> {
                    onBackPressed();
                });
            } else {
                // Brings the drawer indicator back; syncState below redraws it to match whether
                // the drawer is open.
                drawerFragment.drawerToggle.setDrawerIndicatorEnabled(true);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                drawerFragment.drawerToggle.syncState();

                // At the root, the toolbar button opens the drawer from the start edge.
                toolbar.setNavigationOnClickListener(view -> {
                    drawerFragment.drawerLayout.openDrawer(Gravity.START);
                });
            }
        });


    }

    /**
     * Applies collapsedTabs to the Home tab strip. Collapsed: swipe locked, tabs hidden, labels
     * blanked, toolbar pinned. Otherwise: labels restored and a white indicator.
     */
    public void updateTabLayout() {
        TabLayoutCV tabLayout = findViewById(R.id.home_tablayout);

        // The collapsed branch needs the tab layout present; the other branch assumes it is
        // present.
        if (collapsedTabs && (tabLayout != null)) {
            ViewPagerCV viewPager = findViewById(R.id.home_tab_viewpager);

            if (viewPager != null)
                viewPager.setSwipeLocked(true);
            tabLayout.setVisibility(View.GONE);

            // Pin mode keeps the toolbar fixed while the collapsing layout scrolls; zero margins
            // place it flush.
            CollapsingToolbarLayout.LayoutParams layoutParams = new CollapsingToolbarLayout.LayoutParams(
                    CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT,
                    CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
            layoutParams.setMargins(0, 0, 0, 0);

            Toolbar toolbar = findViewById(R.id.home_toolbar);
            toolbar.setLayoutParams(layoutParams);

            // Labels are blanked, not removed, so both tabs stay in place while the layout is
            // gone.
            tabLayout.getTabAt(0).setText("");
            tabLayout.getTabAt(1).setText("");

            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, android.R.color.transparent));
        } else {
            // Resets the application-wide flagTwo whenever the expanded layout is applied.
            MyApplication.instance.flagTwo = false;

            // Each label is set only if that tab exists, so layouts with fewer tabs do not fail.
            if (tabLayout.getTabCount() > 0) {
                tabLayout.getTabAt(0).setText(getString(R.string.title_menu));
            }

            if (tabLayout.getTabCount() > 1) {
                tabLayout.getTabAt(1).setText(getString(R.string.title_newsfeed));
            }

            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, android.R.color.white));

        }
    }

    /**
     * Sets up the main-thread handler, the page-advance runnable and the first four-second timer.
     */
    private void startCarouselAutoScroll(final ViewPager carouselView) {
        // Bound to the main looper, so runnables posted from the Timer thread run on the UI
        // thread.
        handler = new Handler(this.getMainLooper());
        carouselRunnable = () -> {
            // Reads the page actually shown, so a user swipe is taken into account. With 5 pages,
            // page 2 goes to 3, and page 4 becomes 5, equals the count and wraps to 0.
            carouselPosition = carouselView.getCurrentItem();
            carouselPosition++;
            if (carouselPosition == carouselAdapter.getCount()) {
                carouselPosition = 0;
            }
            // The post-increment passes the value before incrementing; the field is reread on the
            // next tick anyway.
            carouselView.setCurrentItem(carouselPosition++, true);
        };

        // Fires once; the carousel keeps moving only because the page-change listener schedules
        // the next tick after each scroll.
        carouselTimer = new Timer();
        carouselTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(carouselRunnable);
            }
        }, 4000);
    }

    /**
     * The caller must pass a ContactDetailFragment; any other fragment throws ClassCastException
     * at the cast.
     */
    public void loadContactFragment(Fragment fragment, Bundle extras) {
        ((ContactDetailFragment) fragment).loadContact(extras);
    }

    /**
     * Puts the drawer indicator back on the toolbar after a fragment has installed its own action bar view
     */
    public void refreshActionBar() {
        drawerFragment.drawerToggle.syncState();
    }

    /**
     * Lets (or stops) the Home tabs being changed by swiping, as updateTabLayout does for collapsed tabs
     */
    public void setNavigationEnabled(boolean enabled) {
        ViewPagerCV viewPager = findViewById(R.id.home_tab_viewpager);

        // Does nothing when the Home tab pager is not in the current layout.
        if (viewPager != null)
            viewPager.setSwipeLocked(!enabled);
    }

    /**
     * Type 1 routes through the drawer and onNavigationItemSelected. Type 2 pushes a web view,
     * service catalog, carousel or timeline straight onto the back stack.
     */
    @Override
    public void onResult(int type, String target, Bundle args) {
        // With args, the title and pos are passed on; a missing pos reads as 0. Without args,
        // navigateTo uses no title and pos -1.
        if (type == 1) {
            drawerFragment.onSectionChanged(target);
            drawerFragment.selectByLinkUrl(target);

            if (args != null) {
                onNavigationItemSelected(target, args.getString("title"), args.getInt("pos"));
            } else {
                navigateTo(target);
            }
        } else if (type == 2) {
            // Type 2 skips onNavigationItemSelected, so the drawer selection and the page title
            // are not touched here.
            String newTag = null;
            Fragment newFragment = null;
            FragmentManager fm = getSupportFragmentManager();

            // previousTag moves even when the target matches none of the cases below and nothing
            // is shown.
            previousTag = currentTag;

            // Web view and service catalog need a case-insensitive exact match; carousel and
            // timelines only need the keyword somewhere in the target.
            if (target.compareToIgnoreCase("webview") == 0) {
                newFragment = WebViewFragment.newInstance();
                if (args != null) {
                    newFragment.setArguments(args);
                }

                currentTag = "webview";

                drawerFragment.onSectionChanged("webview");

                newTag = "webview";
            } else if (target.compareToIgnoreCase("NATIVE_SERVICECATALOG") == 0) {
                // An existing service catalog is reused as it is; the args apply only to a new
                // one.
                newFragment = fm.findFragmentByTag("NATIVE_SERVICECATALOG");

                if (newFragment == null) {
                    newFragment = ServiceCatalogFragment.newInstance();
                    if (args != null) {
                        newFragment.setArguments(args);
                    }
                }

                currentTag = "NATIVE_SERVICECATALOG";

                drawerFragment.onSectionChanged("NATIVE_SERVICECATALOG");

                newTag = "NATIVE_SERVICECATALOG";
            } else if (target.contains("NATIVE_CAROUSEL")) {
                // On this path a carousel target opens a ServiceCatalogFragment with the given
                // args, not a CarouselFragment.
                newFragment = ServiceCatalogFragment.newInstance();
                if (args != null) {
                    newFragment.setArguments(args);
                }

                currentTag = "NATIVE_CAROUSEL";
                drawerFragment.onSectionChanged("NATIVE_CAROUSEL");
                newTag = "NATIVE_CAROUSEL";
            } else if (target.contains("NATIVE_TIMELINES")) {
                newFragment = RoadmapFragment2.newInstance();
                if (args != null) {
                    newFragment.setArguments(args);
                }

                currentTag = "NATIVE_TIMELINES";
                drawerFragment.onSectionChanged("NATIVE_TIMELINES");
                newTag = "NATIVE_TIMELINES";
            }
            // When offline nothing is committed, although currentTag and the drawer section above
            // have already changed.
            if (newFragment != null && FileHelper.checkConnection(context)) {
                replaceFragment(newFragment, newTag, true);

                if (target.compareToIgnoreCase("webview") == 0) {
                    if (newFragment instanceof WebViewFragment) {
                        ((WebViewFragment) newFragment).setNewParams(args);
                    }
                }
            }
        }
    }

    /**
     * Maps a featured link to a section by keyword, case-sensitive. The first match wins, so a
     * link containing both "Timeline" and "Roadmaps" opens roadmaps.
     */
    public void openFeaturedLink(String title, String link, int pos) {
        // Roadmaps and the executive dashboard go through the drawer path; Timeline and
        // ServiceCatalog are pushed directly as type 2.
        if (link.contains("Roadmaps")) {
            onResult(1, "NATIVE_ROADMAPS", null);
        } else if (link.contains("Timeline")) {
            onResult(2, "NATIVE_TIMELINES", null);
        } else if (link.contains("ExecutiveDashBoard")) {
            onResult(1, "NATIVE_TDASHBOARD", null);
        } else if (link.contains("ServiceCatalog")) {
            onResult(2, "NATIVE_SERVICECATALOG", null);
        } else if (link.contains("NATIVE_CAROUSEL")) {
            // The whole link is passed as the target so its id survives. For example,
            // NATIVE_CAROUSEL_12 reaches onNavigationItemSelected with pos 0 and becomes
            // carouselId 12.
            Bundle args = new Bundle();
            args.putString("title", title);

            onResult(1, link, args);
        } else if (link.contains("NATIVE_CONTACTS")) {
            onResult(1, "NATIVE_CONTACTS", null);
        } else if (link.contains("NATIVE_DOCUMENTS")) {
            onResult(1, "NATIVE_DOCUMENTS", null);
        } else if (link.contains("NATIVE_BOOKMARKS")) {
            onResult(1, "NATIVE_BOOKMARKS", null);
        } else if (link.contains("NATIVE_APPS")) {
            onResult(1, "NATIVE_APPS", null);
        } else if (link.contains("NATIVE_REPORTS")) {
            onResult(1, "NATIVE_REPORTS", null);
        } else if (link.contains("NATIVE_NEWSFEED")) {
            onResult(1, "NATIVE_NEWSFEED", null);
        } else if (link.contains("NATIVE_NOTIFICATIONS")) {
            onResult(1, "NATIVE_NOTIFICATIONS", null);
        } else if (pos != -1) {
            // A link with no keyword and a real position opens the featured-links screen for that
            // entry; with pos -1 nothing happens.
            Bundle args = new Bundle();
            args.putInt("pos", pos);
            args.putString("title", title);
            args.putString("link", link);
            args.putString("sectionName", "Featured Links");
            args.putBoolean("bookmarkable", true);

            onResult(1, "NATIVE_TABFEATUREDTAG", args);
        }
    }

    /**
     * Convenience method to clean files recursively
     *
     * @param fileOrDirectory to delete
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // Deletes depth-first: files directly, directories only once empty. Every delete result is
        // ignored.
        if (fileOrDirectory.isDirectory()) {
            String children[];
            String filesList[] = fileOrDirectory.list();
            // A null listing, returned on an I/O error, skips this shortcut and the child loop,
            // and the final empty check then fails too.
            if (filesList != null && filesList.length == 0) {
                fileOrDirectory.delete();
            } else {
                // The listing is taken again after the check above and walked child by child.
                children = fileOrDirectory.list();
                if (children != null) {
                    for (String child : children) {
                        deleteRecursively(new File(fileOrDirectory, child));
                    }
                }

                // Re-listed after the children are removed; a child that failed to delete keeps
                // its parent directory.
                filesList = fileOrDirectory.list();
                if (filesList != null && filesList.length == 0) {
                    fileOrDirectory.delete();
                }
            }
        } else {
            // Plain files and paths that do not exist land here; deleting a missing path just
            // returns false.
            fileOrDirectory.delete();
        }
    }

    /**
     * Navigates with no title and pos -1, the value onNavigationItemSelected treats as no
     * position.
     */
    public void navigateTo(String targetTag) {
        onNavigationItemSelected(targetTag, null, -1);
    }

    @Override
    public void onNavigationItemSelected(String targetTag, String title, int pos) {
        // Logout is not recorded, so showLogoutDialog can return the drawer to the section still
        // on screen.
        if (!targetTag.equals("NATIVE_LOGOUT")) {
            currentLink = targetTag;
        }
        addToBackStack = true; // Home, web pages and notifications say otherwise below

        FragmentManager fm = getSupportFragmentManager();
        currentFragment = fm.findFragmentById(R.id.container);
        // When a section sits on the back stack, it is removed and its back-stack entry popped by
        // tag before the new one is shown. This lets the new section replace it rather than pile
        // on top of it.
        if (currentFragment != null && fm.getBackStackEntryCount() > 0) {
            FragmentTransaction transaction =
                    fm.beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
            fm.popBackStack(currentFragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            currentTag = previousTag; // back on the page under the section
        }

        Fragment newFragment = null;
        String newTag = null;
        Bundle extras = new Bundle();
        // The title is stored on the application only when the caller supplies one; otherwise the
        // previous page title stays.
        if (title != null) {
            ((MyApplication) getApplication()).setPageTitle(title);
        }

        // Any target not starting with NATIVE is treated as a page link for a web view, for
        // example a relative aspx path, and is kept off the back stack.
        if (!targetTag.startsWith("NATIVE")) {
            // Webview normal inside navigation
            newFragment = WebViewFragment.newInstance();

            Bundle args = new Bundle();
            args.putString("link", targetTag);
            if (title != null) {
                args.putString("title", title);
            }
            if (pos != -1) {
                args.putInt("pos", pos);
            }
            newFragment.setArguments(args);

            newTag = "webview";
            addToBackStack = false;
        } else {
            if (title != null) {
                extras.putString("title", title);
            }

            if (pos != -1) {
                extras.putInt("pos", pos);
            }

            // Native targets select their drawer entry before the fragment is built.
            drawerFragment.selectByLinkUrl(targetTag);

            switch (targetTag) {
                case "NATIVE_HELP":
                    newFragment = WebViewFragment.newInstance();

                    Bundle args = new Bundle();
                    // Help always loads this fixed page with the title Help, whatever title was
                    // passed in.
                    args.putString("link", "/MobileHelp.aspx");
                    args.putString("title", "Help");
                    newFragment.setArguments(args);

                    newTag = "NATIVE_HELP";
                    break;
                case "NATIVE_APPS":
                    newFragment = AppsFragment.newInstance();
                    newTag = "NATIVE_APPS";
                    break;
                case "NATIVE_REPORTS":
                    newFragment = ReportsFragment.newInstance();
                    newTag = "NATIVE_REPORTS";
                    break;
                case "NATIVE_DOCUMENTS":
                    newFragment = DocumentsFragment.newInstance();
                    newTag = "NATIVE_DOCUMENTS";
                    break;
                case "NATIVE_CONTACTS":
                    newFragment = ContactListFragment.newInstance();
                    newTag = "NATIVE_CONTACTS";
                    break;
                case "NATIVE_HOME":
                    // HomeFragment gets the company extras from the launching intent each time it
                    // is built.
                    newFragment = HomeFragment.newInstance(0);
                    newTag = "NATIVE_HOME";

                    extras.putStringArrayList("companies", companies);
                    extras.putSerializable("companies_url", companyUrls);
                    extras.putBoolean("canSwitchServer", canSwitchServer);

                    newFragment.setArguments(extras);
                    // Home replaces the container without a back-stack entry.
                    addToBackStack = false;
                    break;
                case "NATIVE_TDASHBOARD":
                    newFragment = DashboardFragment.newInstance();
                    newTag = "NATIVE_TDASHBOARD";
                    break;
                case "NATIVE_ROADMAPS":
                    newFragment = RoadmapFragment.newInstance();
                    newTag = "NATIVE_ROADMAPS";
                    break;
                case "NATIVE_SERVICECATALOG":
                    newFragment = ServiceCatalogFragment.newInstance();
                    newTag = "NATIVE_SERVICECATALOG";
                    break;
                case "NATIVE_TIMELINES":
                    newFragment = RoadmapFragment2.newInstance();
                    newTag = "NATIVE_TIMELINES";
                    break;
                case "NATIVE_NEWSFEED":
                    newFragment = NewsFeedFragment.newInstance();
                    newTag = "NATIVE_NEWSFEED";
                    break;
                case "NATIVE_RSSFEED":
                    // RSS is handled completely inside this case and returns, skipping the generic
                    // reuse and the back-stack logic below.
                    newFragment = RssFeedFragment.newInstance();

                    newTag = "NATIVE_RSSFEED";
                    // A fresh instance is replaced by the existing one under the same tag, so the
                    // feed and its state survive.
                    RssFeedFragment feedFragment = (RssFeedFragment) newFragment;
                    Fragment prevRssFrag = fm.findFragmentByTag(newTag);

                    if (prevRssFrag != null) {
                        newFragment = prevRssFrag;
                        feedFragment = (RssFeedFragment) newFragment;
                    }

                    // Only refresh when coming from another section
                    if ("NATIVE_RSSFEED".equals(currentTag)) {
                        // Reselecting RSS while it is showing does not reload it; arriving from
                        // any other section asks for a refresh.
                        feedFragment.setRefreshRequested(false);
                    } else {
                        feedFragment.setRefreshRequested(true);
                    }

                    // An IllegalStateException from setting arguments or committing is swallowed,
                    // leaving the screen as it was, while the tags below still move.
                    try {
                        Bundle argRss = new Bundle();
                        argRss.putBoolean("isToolbar", true);
                        newFragment.setArguments(argRss);
                        replaceFragment(newFragment, newTag, false);
                    } catch (IllegalStateException ex) {

                    }

                    // Tags update even though RSS was replaced without a back-stack entry.
                    previousTag = currentTag;
                    currentTag = targetTag;
                    return;
                case "NATIVE_BOOKMARKS":
                    newFragment = BookmarksFragment.newInstance();
                    newTag = "NATIVE_BOOKMARKS";
                    break;
                case "NATIVE_NOTIFICATIONS":
                    newFragment = NotificationFragment.newInstance();
                    newTag = "NATIVE_NOTIFICATIONS";
                    // Uses the notification the drawer holds, such as one set from a notification
                    // intent in onResume.
                    Notification notif = drawerFragment.getNotification();

                    Bundle notifArgs = new Bundle();
                    notifArgs.putSerializable("notif", notif);
                    newFragment.setArguments(notifArgs);
                    addToBackStack = false;
                    break;
                case "NATIVE_LOGOUT":
                    // Logout changes no fragment or tag; the dialog decides what happens next.
                    showLogoutDialog();
                    return;
                case "NATIVE_SETTINGS":
                    newFragment = SettingsFragment.newInstance();
                    newTag = "NATIVE_SETTINGS";
                    break;
                case "NATIVE_TABFEATUREDTAG":
                    // Featured links open TabFeaturedActivity with request code 1; its choice
                    // comes back through onActivityResult. The tags stay untouched.
                    extras.putString("sectionName", "HomeFeatureLink");
                    final Intent newIntent = new Intent(this, TabFeaturedActivity.class);
                    newIntent.putExtras(extras);
                    startActivityForResult(newIntent, 1);
                    return;
                case "webview":
                    // Reuses the existing web view; if there is none, newFragment stays null and
                    // nothing is shown.
                    newFragment = fm.findFragmentByTag("webview");
                    addToBackStack = false;
                    newTag = "webview";
                    break;
                default:
                    // Carousel targets carry their id after the prefix. For example,
                    // NATIVE_CAROUSEL_12 gives carouselId 12 under the shared NATIVE_CAROUSEL tag,
                    // added to the back stack.
                    if (targetTag.contains("NATIVE_CAROUSEL")) {
                        newFragment = CarouselFragment.newInstance();

                        Bundle carouselArgs = new Bundle();
                        // A target containing NATIVE_CAROUSEL without the underscore prefix keeps
                        // its whole text as the id.
                        carouselArgs.putString("carouselId", targetTag.replace("NATIVE_CAROUSEL_", ""));
                        carouselArgs.putString("title", title);
                        newFragment.setArguments(carouselArgs);
                        newTag = "NATIVE_CAROUSEL";

                        try {
                            replaceFragment(newFragment, newTag, true);
                        } catch (IllegalStateException ex) {

                        }

                        previousTag = currentTag;
                        currentTag = targetTag;
                        return;
                    } else {
                        // Any other native tag falls back to Home. Unlike the NATIVE_HOME case,
                        // addToBackStack stays true here.
                        newFragment = HomeFragment.newInstance(0);
                        newTag = "NATIVE_HOME";

                        extras.putStringArrayList("companies", companies);
                        extras.putSerializable("companies_url", companyUrls);
                        extras.putBoolean("canSwitchServer", canSwitchServer);

                        newFragment.setArguments(extras);
                    }
                    break;
            }
        }

        // Reuses an existing fragment with the same tag for every section except Home and webview.
        // Opening Reports twice shows the first ReportsFragment and drops the fresh one.
        Fragment prevFragment = fm.findFragmentByTag(newTag);
        if (prevFragment != null && !"NATIVE_HOME".equals(newTag) && !"webview".equals(newTag)) {
            newFragment = prevFragment;
        }

        if (newFragment != null) {

            try {
                // Only back-stacked sections record previousTag; the others just set currentTag.
                if (addToBackStack) {
                    replaceFragment(newFragment, newTag, true);

                    previousTag = currentTag;
                    currentTag = targetTag;
                } else {
                    replaceFragment(newFragment, newTag, false);
                    currentTag = targetTag;
                }
            } catch (IllegalStateException ex) {

            } catch (IllegalArgumentException ex) {

            }
        }
        // Updated even when the commit above failed or there was no fragment to show.
        currentFragment = newFragment;
    }

    /**
     * Shows newFragment in the container under newTag. commit runs later on the main thread and
     * throws IllegalStateException after state has been saved, which callers catch.
     */
    public void replaceFragment(Fragment newFragment, String newTag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The back-stack entry is named by tag; onNavigationItemSelected pops entries by that same
        // name.
        if (addToBackStack) {
            transaction.addToBackStack(newTag);
            transaction.replace(R.id.container, newFragment, newTag);
        } else {
            transaction.replace(R.id.container, newFragment, newTag);
        }
        // Commits asynchronously, so the fragment is not attached when this returns.
        transaction.commit();
    }

    /**
     * Stores the mode and applies it to the tab layout at once.
     */
    public void setUseCollapsedTabs(boolean collapse) {
        collapsedTabs = collapse;
        updateTabLayout();
    }
}
