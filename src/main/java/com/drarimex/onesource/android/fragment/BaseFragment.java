/*
 * Configures the host activity's shared toolbar for whichever fragment is showing, and wraps a
 * storage permission request behind a confirmation dialog. On each resume, setupToolbar looks up
 * views in the activity and in the action bar's custom view, then shows or hides them depending on
 * the fragment's type. The host activity must be a MainActivity whose custom action bar view
 * contains these ids. In showAlertDialog, confirming calls requestWriteExternalStorage with the
 * same callback and request code, and cancelling navigates back.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.drarimex.onesource.android.NavigationDrawerFragment;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.ui.widget.TabLayoutCV;
import com.drarimex.onesource.android.util.DialogUtils;
import com.drarimex.onesource.android.util.PermissionUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class BaseFragment extends Fragment {

    public interface ResultListener{
        public void onResult(int requestCode, String permission, Bundle data);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Passes the fragment itself, so each subclass gets the toolbar state for its own type
        // every time it comes back to the foreground.
        setupToolbar(this);
    }

    /**
     * Support method for requesting permission to write an external storage.
     */
    public void requestWriteExternalStorage(Object aCallback, int aRequestCode) {
        // Forwards the caller's callback and request code unchanged, asking only for the
        // write-external-storage permission.
        PermissionUtils.requestPermissions(aCallback, aRequestCode, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Does nothing when the fragment is detached or the action bar is null. Otherwise the activity
     * is cast to MainActivity without a check, so any other host activity throws a
     * ClassCastException.
     */
    public void setupToolbar(Fragment aFragment) {
        Activity activity = getActivity();
        if (activity != null) {
            LinearLayout carouselHolder = activity.findViewById(R.id.welcome_carousel_holder);

            TabLayoutCV homeTabLayout = activity.findViewById(R.id.home_tablayout);
            Spinner quickSwitchSpinner = activity.findViewById(R.id.quick_switch_spinner);

            ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
            if (actionBar != null) {

                // The toolbar is the parent of the custom view. Its layout params are replaced at
                // the end of this method with pinned ones, so it stays in place while the
                // collapsing layout scrolls.
                Toolbar toolbarParent = (Toolbar)actionBar.getCustomView().getParent();
                ProgressBar pgActionBar = activity.findViewById(R.id.pg_home_actionbar);
                CollapsingToolbarLayout.LayoutParams cparams = new CollapsingToolbarLayout.LayoutParams(
                        CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT,
                        CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT);
                cparams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
                TextView tvTitle = actionBar.getCustomView().findViewById(R.id.title);
                TextView tvHomeTitle = actionBar.getCustomView().findViewById(R.id.tv_home_title);
                ImageView ivHomeActionBarIcon = actionBar.getCustomView().findViewById(R.id.home_actionbar_icon);
                // Children of HomeFragment count as home too, so the pages of its tab pager keep
                // the home toolbar when they resume.
                if (aFragment instanceof HomeFragment || aFragment.getParentFragment() instanceof HomeFragment) {

                    carouselHolder.setVisibility(View.VISIBLE);
                    homeTabLayout.setVisibility(View.VISIBLE);

                    tvTitle.setVisibility(View.GONE);
                    ivHomeActionBarIcon.setVisibility(View.VISIBLE);

                    // The company name is checked for null before the substring test. A company
                    // whose name contains "ASAP" gets its own logo in place of the default icon.
                    if(User.getInstance().getCompanyName()!=null && User.getInstance().getCompanyName().contains("ASAP")){
                        ivHomeActionBarIcon.setImageResource(R.drawable.logo_asap_color_white_background_squared);
                    }

                    // Margins here are in pixels. The home case keeps 120 below the toolbar, and
                    // every other fragment gets 0.
                    cparams.setMargins(0, 0, 0, 120);
                }
                else if (aFragment instanceof NavigationDrawerFragment){
                    // the navigation drawer leaves the toolbar views as they are
                    return;
                } else {
                    // The home branch never touches the spinner, home title or progress bar, so
                    // those keep whatever state HomeFragment gave them. This branch hides all of
                    // them.
                    carouselHolder.setVisibility(View.GONE);
                    homeTabLayout.setVisibility(View.GONE);
                    quickSwitchSpinner.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.VISIBLE);
                    tvHomeTitle.setVisibility(View.GONE);
                    ivHomeActionBarIcon.setVisibility(View.GONE);
                    pgActionBar.setVisibility(View.GONE);
                    cparams.setMargins(0, 0, 0, 0);
                }
                // Reached by both the home and the non-home branch. The navigation drawer has
                // already returned above.
                toolbarParent.setLayoutParams(cparams);
            }
        }
    }

    /**
     * Cancelling runs onBackPressed only while the fragment is still attached, which leaves the
     * screen that needed storage.
     */
    public void showAlertDialog(final Object aCallback, final int requestCode){
        String title = "Storage permission";
        String message = "It's necessary to download files";
        DialogUtils.showConfirmDialog(getContext(), title, message, new DialogUtils.ConfirmCallback() {
            @Override
            public void onConfirm() {
                requestWriteExternalStorage(aCallback, requestCode);
            }

            @Override
            public void onCancel() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
