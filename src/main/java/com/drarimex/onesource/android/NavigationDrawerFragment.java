/*
 * Drawer fragment that shows the user's name, position and avatar above a menu list fetched from
 * the server, or restored from saved state on recreation. The host activity must implement
 * NavigationDrawerCallbacks and must call setUp, which creates the drawer toggle used by
 * configuration changes and options items. A tap calls selectPosition and a link type calls
 * selectItem: each highlights the row, stores the item's color and title on MyApplication, closes
 * the drawer and reports the item to the host. selectByLinkUrl only highlights and stores the
 * color and title. The items list is shared with the adapter, so it is changed in place and
 * followed by notifyDataSetChanged.
 */
package com.drarimex.onesource.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.fragment.HomeFragment;
import com.drarimex.onesource.android.model.NavigationItem;
import com.drarimex.onesource.android.model.Notification;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.restclient.responses.MenuItemsResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.AvatarDrawable;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.util.EmptyImageLoadingListener;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.drarimex.onesource.android.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Navigation drawer fragment showing the menu items and the user's profile.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationListener {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";
    private static final String NAVIGATION_DRAWER_ITEMS = "navigation_drawer_items";

    private NavigationDrawerCallbacks callbacks;
    /**
     * Read from SecurePrefs in onCreate and set for good the first time the drawer opens.
     */
    private boolean hasLearnedDrawer;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    private ListView drawerList;
    private ImageView initialsView;
    private CircleImageView avatarView;
    private TextView usernameView;
    private TextView positionView;
    private View drawerContainer;
    /**
     * Same instance handed to the adapter, so it is changed in place and never reassigned.
     */
    private ArrayList<NavigationItem> items;
    private NavigationAdapter adapter;
    private Notification notification;
    /**
     * The activity captured in onCreate; the load-failure dialog and avatar loading use it.
     */
    private Context context;

    /**
     * The rootLayout that holds all other elements.
     */
    private LinearLayout rootLayout;

    /**
     * Used once, by the first successful menu load that has no callback, and then reset.
     */
    private boolean openNotificationsOnLoad;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    /**
     * Sets whether the notifications page is opened once the menu is loaded.
     *
     * @param openNotificationsOnLoad true to open the notifications page after loading
     */
    public void setOpenNotificationsOnLoad(boolean openNotificationsOnLoad) {
        this.openNotificationsOnLoad = openNotificationsOnLoad;
    }

    /**
     * The current selected data view position.
     */
    private int selectedPosition = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables options-menu callbacks, so onOptionsItemSelected can pass the home button to the
        // drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Re-thrown with a message, so a host without the interface fails as soon as it
            // attaches the fragment.
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawerToggle is created only in setUp, so setUp must run before the first configuration
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Marks the item with the given link URL as selected and stores its color and name
     * as the current page color and title.
     *
     * @param linkUrl    The link URL of the item to select.
     */
    public void selectByLinkUrl(String linkUrl) {
        int i;
        // Stops at the first item whose link URL equals linkUrl; with no match nothing changes.
        // The fragment's own selectedPosition is left as is.
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).getLinkUrl().equals(linkUrl)) {
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
                ((MyApplication) getActivity().getApplication()).setColor(items.get(i).getColor_background());
                ((MyApplication) getActivity().getApplication()).setPageTitle(items.get(i).getName());
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the key has never been saved.
        hasLearnedDrawer = SecurePrefs.getObject("navigation_drawer_learned", Boolean.FALSE, Boolean.class);

        items = new ArrayList<>();
        // The layout id passed here goes to ArrayAdapter's own getView, which NavigationAdapter
        // overrides with its own row layout.
        adapter = new NavigationAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
        adapter.setListener(this);
        context = getActivity();
        // On recreation the items come from the bundle, so no network request is made.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION);
            items.clear();
            items.addAll(savedInstanceState.getParcelableArrayList(NAVIGATION_DRAWER_ITEMS));
        } else {
            // A null callback means that after loading, either the notifications page opens or
            // NATIVE_HOME is selected.
            loadMenu(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = rootLayout.findViewById(R.id.drawerList);
        // List dividers are removed; separators are drawn by the adapter's divider rows instead.
        drawerList.setDivider(null);
        drawerList.setDividerHeight(0);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPosition(position);
            }
        });
        usernameView = rootLayout.findViewById(R.id.tv_username);
        // A missing first or last name sends the user to ConnectActivity and finishes this
        // activity, though this view is still built and returned.
        if(User.getInstance().getLastName() == null || User.getInstance().getFirstName() == null){
            Intent intent = new Intent(getActivity(), ConnectActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        positionView = rootLayout.findViewById(R.id.tv_userposition);
        positionView.setText(User.getInstance().getPosition());
        initialsView = rootLayout.findViewById(R.id.iv_user_image);
        avatarView = rootLayout.findViewById(R.id.civ_user_image);
        // Both avatar views start hidden; the loadAvatar listener shows the photo or the initials.
        initialsView.setVisibility(View.GONE);
        avatarView.setVisibility(View.GONE);
        loadAvatar();
        // Only an empty position is hidden here; a null one leaves the field visible with no text.
        if (User.getInstance().getPosition() != null && User.getInstance().getPosition().isEmpty()){
            positionView.setVisibility(View.GONE);
        }
        return rootLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach, and the selection methods report to the host only when callbacks is
        // not null.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the items lets recreation skip the network fetch.
        outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION, selectedPosition);
        outState.putParcelableArrayList(NAVIGATION_DRAWER_ITEMS, items);
    }

    /**
     * <p>Shows an avatar with the user's initials.</p>
     */
    private void showInitialsAvatar(){
        AvatarDrawable.AvatarDrawableBuilder avatarDrawableBuilder = AvatarDrawable.builder().beginConfig();
        avatarDrawableBuilder.withBorder(4, R.color.atos_blue_profile);
        avatarDrawableBuilder.textColor(R.color.atos_blue_profile);
        avatarDrawableBuilder.fontSize(90);
        avatarDrawableBuilder.bold();
        // Initials come from the first and last name and are drawn bold, at font size 90, with a
        // border of width 4.
        String initials = StringUtils.getInitials(User.getInstance().getFirstName(), User.getInstance().getLastName());
        AvatarDrawable avatarDrawable = avatarDrawableBuilder.endConfig().buildRound(initials, 0);
        initialsView.setImageDrawable(avatarDrawable);
        initialsView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.GONE);
    }

    /**
     * Connects the drawer toggle to the given drawer layout; the content view slides
     * along with the drawer.
     *
     * @param fragmentId   id of the drawer container view
     * @param drawerLayout the drawer layout
     * @param content      the view moved while the drawer slides
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final View content) {

        // The view that the selection methods later close with closeDrawer.
        this.drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        this.drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                // Objects.toString maps a null position to an empty string, so null and empty both
                // hide the field.
                String position = java.util.Objects.toString(User.getInstance().getPosition(), "");

                if (!position.isEmpty()){
                    positionView.setText(position);
                    positionView.setVisibility(View.VISIBLE);
                }else{
                    positionView.setVisibility(View.GONE);
                }
                // The header and avatar are refreshed on every open.
                loadAvatar();

                if (!hasLearnedDrawer) {
                    hasLearnedDrawer = true;
                    SecurePrefs.saveObject("navigation_drawer_learned", true);
                }

                // Lets the host rebuild its action bar menu for the new open or closed state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // The content moves with the drawer: an offset of 0.5 with a 300 px drawer shifts
                // it 150 px, and a fully open drawer shifts it by the full width.
                content.setTranslationX(slideOffset * drawerView.getWidth());
            }
        };

        if (!hasLearnedDrawer) {

        }

        // Posted so it runs after the pending layout pass, letting the indicator match the
        // drawer's restored state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Without this registration none of the overridden drawer callbacks would fire.
        this.drawerLayout.addDrawerListener(drawerToggle);

    }

    /**
     * Method to load the menu stored in device
     */
    public void loadMenu(final HomeFragment.HomeCallback callback) {
        // The request runs asynchronously; Retrofit on Android delivers its callbacks on the main
        // thread.
        Call<MenuItemsResponse> call = MainClient.getLeftMenuContent();
        call.enqueue(new Callback<MenuItemsResponse>() {
            @Override
            public void onResponse(Call<MenuItemsResponse> call, Response<MenuItemsResponse> response) {
                if (!isAdded()) {
                    return;
                }

                // A missing body or table is handled as a failure; loaded entries are appended to
                // the existing list.
                if (response.body() != null && response.body().getTable() != null) {
                    items.addAll(response.body().getTable());
                }else {
                    onFailure(call, new Throwable());
                    return;
                }

                adapter.notifyDataSetChanged();

                // A notifications request is honored only when no callback was given; it returns
                // without selecting Home, and the flag is cleared so later loads go Home.
                if (openNotificationsOnLoad && callback == null) {
                    NavigationDrawerFragment.this.callbacks.onNavigationItemSelected("NATIVE_NOTIFICATIONS", "Notifications", -1);
                    openNotificationsOnLoad = false;
                    return;
                }

                if (callback != null) {
                    callback.onComplete();
                }

                selectItem("NATIVE_HOME");
            }

            @Override
            public void onFailure(Call<MenuItemsResponse> call, Throwable t) {
                // The error dialog appears only while attached and when FileHelper.checkConnection
                // returns true.
                if (!isAdded()) return;
                if (!FileHelper.checkConnection(context)) return;
                DialogUtils.showErrorDialog(context);
            }
        });
    }

    /**
     * Scans every item with no early exit, so the last item whose link URL equals type wins, and
     * every such item is retyped NATIVE_HOME. The last item named Home, ignoring case, is
     * remembered as a fallback. Example: selectItem("NATIVE_HOME") with that link at index 2
     * selects position 2.
     */
    public void selectItem(String type) {
        int position = -1;
        int homePosition = -1;

        boolean found = false;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getLinkUrl().equals(type)){
                position = i;
                items.get(i).setType("NATIVE_HOME");
                found = true;
            }
            if (items.get(i).getName().equalsIgnoreCase("Home")) {
                homePosition = i;
            }
        }

        // With no link match, the Home row is selected instead.
        if (!found) {
            position = homePosition;
            items.get(position).setType("NATIVE_HOME");
        }

        selectedPosition = position;

        adapter.setSelectedPosition(selectedPosition);
        adapter.notifyDataSetChanged();

        ((MyApplication) getActivity().getApplication()).setColor(items.get(selectedPosition).getColor_background());
        ((MyApplication) getActivity().getApplication()).setPageTitle(items.get(selectedPosition).getName());

        // drawerLayout is null until setUp runs, and then no drawer is closed.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }

        if (callbacks != null) {
            ((MyApplication) getActivity().getApplication()).setColor(items.get(selectedPosition).getColor_background());
            callbacks.onNavigationItemSelected(items.get(selectedPosition).getLinkUrl(), items.get(selectedPosition).getName(), -1);
        }
    }

    /**
     * position comes from a ListView tap, so it is always a valid index, separator rows included.
     */
    private void selectPosition(int position) {
        selectedPosition = position;

        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }

        if (callbacks != null) {
            ((MyApplication) getActivity().getApplication()).setColor(items.get(position).getColor_background());
            callbacks.onNavigationItemSelected(items.get(position).getLinkUrl(), items.get(position).getName(), -1);
        }
    }

    public void onSectionChanged(String sectionTag) {

    }

    /**
     * Every call made from this fragment passes -1 as pos.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(String linkUrl, String title, int pos);
    }

    private void loadAvatar(){
        String urlString = "";

        // The header shows the last name before the first name.
        usernameView.setText(User.getInstance().getLastName() + " " + User.getInstance().getFirstName());

        // The random parameter makes each request URL unique, so every call fetches the current
        // image.
        urlString = User.getInstance().getImg() + "?token=" + User.getInstance().getToken() + "&random=" + Math.random();
        ImageLoader imageLoader = ImageLoader.getInstance();

        // The image loader is initialized lazily when no earlier caller has set it up.
        if (!imageLoader.isInited()) {
            FileHelper.initImageLoader(context);
        }

        EmptyImageLoadingListener simpleImageLoadingListener = new EmptyImageLoadingListener() {

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                avatarView.setImageBitmap(bitmap);
                initialsView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failure that arrives after detach leaves the avatar views unchanged.
                if(NavigationDrawerFragment.this.getContext() != null){
                    showInitialsAvatar();
                }
            }
        };

        imageLoader.loadImage(urlString, simpleImageLoadingListener);

    }

}
