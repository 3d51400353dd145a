/*
 * Base activity that checks whether the stored login is still accepted and, if it is not, wipes it
 * and sends the user to ConnectActivity. It also sets up hiding the keyboard when the user taps
 * outside a text field. validateSession replays the saved email and token through LoginClient. Any
 * rejection or network failure leads to logoutAndRedirect, which clears the User singleton and the
 * persisted copies, launches the connect screen and finishes this one. Subclasses call
 * setupKeyboard on a root view to attach keyboard hiding to its whole view tree.
 */
package com.drarimex.onesource.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.LoginClient;
import com.drarimex.onesource.android.restclient.responses.UserResponse;
import com.drarimex.onesource.android.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionExpiryActivity extends AppCompatActivity {

    public void validateSession() {
        // The request is asynchronous and nothing waits for it, so the current screen stays on
        // display until a failing reply triggers the redirect.
        LoginClient.loginEmailToken(User.getInstance().getEmail(), User.getInstance().getToken()).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(final Call<UserResponse> call, final Response<UserResponse> response) {
                // A successful reply leaves the session untouched. Only an HTTP error, an empty
                // body or a body without a table counts as expired.
                if (!response.isSuccessful() || response.body() == null || response.body().getTable() == null) {
                    logoutAndRedirect();
                }
            }

            @Override
            public void onFailure(final Call<UserResponse> call, final Throwable t) {
                logoutAndRedirect();
            }
        });
    }

    public void logoutAndRedirect() {
        // The in-memory user is reset first so that the object persisted below is the cleared one,
        // and the saved token and email copies are blanked to match.
        User.getInstance().reset();
        SecurePrefs.saveSecureObject("token_copy", "");
        SecurePrefs.saveSecureObject("email_copy", "");
        SecurePrefs.saveSecureObject("user", User.getInstance());
        final Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        // ConnectActivity receives an "expired" flag set to true. finish() then removes this
        // screen from the back stack, so Back does not return to it.
        intent.putExtra("expired", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @SuppressLint("ClickableViewAccessibility")
    public void setupKeyboard(View view) {
        if (!(view instanceof EditText)) {
            // The listener returns false, so the touch is not consumed and the view still handles
            // clicks and scrolls after the keyboard is hidden. EditText views are skipped so that
            // tapping a field can still focus it.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(SessionExpiryActivity.this);
                return false;
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupKeyboard(innerView);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, which is taken from the focused view. With
        // no focused view there is nothing to hide, so the call is skipped.
        if (inputManager != null && activity.getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


}
