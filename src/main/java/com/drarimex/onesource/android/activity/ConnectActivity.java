/*
 * Runs the login screen: it binds the views, wires listeners, then decides from intent extras and
 * stored preferences whether to log out, open the biometric prompt, or resume a stored session. An
 * email entry first triggers an SSO availability check through LoginPresenter. The SSO callback
 * either opens WebViewActivity, whose result returns in onActivityResult, or reveals the password
 * field for a password login. The public methods report progress, errors, company choice and
 * success back to this screen; LoginPresenter receives the activity in its constructor.
 * onLoginSuccess stores the user and credential copies in SecurePrefs, and goToMain starts
 * MainActivity, or first signs into another instance when opened from a notification.
 */
package com.drarimex.onesource.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.biometric.BiometricAuthenticator;
import com.drarimex.onesource.android.biometric.LoginPresenter;
import com.drarimex.onesource.android.model.Company;
import com.drarimex.onesource.android.model.SSO;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.responses.CheckSSOResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.LoadingDialog;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.SecurePrefs;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity handle the login screen
 */
public class ConnectActivity extends SessionExpiryActivity {

    /**
     * Set to this activity in onCreate before any view is bound; dialogs and intents built inside
     * callbacks use it.
     */
    private Context context;

    private EditText loginInput;
    private EditText passwordInput;
    private Button loginButton;

    private TextView forgotPasswordView;
    private TextView guestAccessView;

    private ProgressBar progressBar;
    private LinearLayout loginBox;
    private LinearLayout progressContainer;
    private TextView progressLabel;

    private LoginPresenter presenter;
    private LoadingDialog progressDialog;

    private ImageView biometricLoginIcon;
    private SwitchCompat faceTouchSwitch;
    private View fingerprintShadow;
    private LinearLayout fingerprintDialogContent;
    private EditText ssoInput;
    private BiometricAuthenticator fingerprintHelper;
    /**
     * Computed in onCreate as the stored switch value AND device support; it must be set before
     * bindViews, which copies it into the switch.
     */
    private boolean biometricEnabled;

    private LinearLayout loginLayout;
    private LinearLayout passwordLayout;
    private LinearLayout ssoLayout;
    /**
     * True once the SSO check has failed or found no SSO and the password field is showing; it
     * then makes attemptLogin treat an empty password as an error instead of re-running the SSO
     * check.
     */
    private boolean showPasswordFallback = false;

    private void checkSavedSession() {
        Bundle bundle = getIntent().getExtras();
        // Because && binds tighter than ||, this branch runs when extras exist and the logout
        // extra is true, or whenever the stored timedOut flag is true on its own.
        if (bundle != null && (getIntent().hasExtra("logout") && getIntent().getExtras().getBoolean("logout")) || SecurePrefs.getObject("timedOut", false, Boolean.class)) {
            presenter.selectedCompany = null;
            // Removing the extra means a later pass over the same intent does not take the logout
            // branch on its account.
            getIntent().removeExtra("logout");
            presenter.logout();

            ((MyApplication) getApplication()).setEnabled(true);
            // Clearing the flag keeps the next launch from being treated as another timeout
            // logout.
            SecurePrefs.saveObject("timedOut", false);
        } else if (biometricEnabled && !MyApplication.instance.biometricPromptShown && fingerprintHelper.canAuthenticate()) {
            // The application-wide flag limits the automatic prompt to once per process;
            // performClick runs the listener from setupBiometricListeners, so listeners must
            // already be set.
            MyApplication.instance.biometricPromptShown = true;
            biometricLoginIcon.performClick();
        } else {
            //if user is already logged in with token
            User user = SecurePrefs.getSecureObject("user", User.getInstance(), User.class);
            user.setToken(user.getToken());
            User.updateUser(user);
            // Only a stored user with both an id and a position counts as logged in; otherwise the
            // screen stays on the login form.
            if (user.getId() != null && user.getPosition() != null) {
                // Rebuilds the selected company from the stored name and URL, leaving the
                // remaining fields blank.
                presenter.selectedCompany = new Company(user.getCompanyName(), user.getCompany(), "", "", "");
                presenter.loadStoredCompanies();
                // login() stores false here, so after a password login the stored token is reused;
                // a true value takes the autoLogin path instead.
                boolean fromTimeOut = SecurePrefs.getObject("lastAccess", false, Boolean.class);
                showViewState(ViewState.PROGRESS);
                if (!fromTimeOut) {
                    updateProgress(20, 30);
                    presenter.loginWithToken(user.getEmail(), user.getToken());
                } else {
                    presenter.autoLogin();
                }
            }
        }
    }

    private void requestPasswordReset() {
        // Does nothing without a connection; the typed login is sent as is, without the email
        // check attemptLogin applies.
        if (!FileHelper.checkConnection(context)) {
            return;
        }
        presenter.forgotPassword(loginInput.getText().toString());
    }

    private void startGuestAccess() {
        showViewState(ViewState.PROGRESS);
        updateProgress(25, 35);
        // The presenter runs this callback on success, and onLoginSuccess moves on to the main
        // screen.
        presenter.guestLogin(() -> {
            onLoginSuccess();
            updateProgress(50, 65);
        });
    }

    private void setupBiometricListeners() {
        biometricLoginIcon.setOnClickListener((view) -> {
            // The token copy is written by onLoginSuccess, so biometric login only works after at
            // least one normal login on this device.
            String tokenCopy = SecurePrefs.getSecureObject("token_copy", "", String.class);
            if (!tokenCopy.isEmpty()) {
                // The passed callback reveals the custom fingerprint overlay and its shadow.
                fingerprintHelper.startAuthentication(() -> {
                    fingerprintDialogContent.setVisibility(View.VISIBLE);
                    fingerprintShadow.setVisibility(View.VISIBLE);
                });
            } else {
                DialogUtils.showMessage(context, R.string.biometric_authentication, R.string.biometric_first_login);
            }
        });

        // Only the stored preference changes here; biometricEnabled is read in onCreate, so the
        // toggle takes effect the next time the activity is created.
        faceTouchSwitch.setOnCheckedChangeListener((compoundButton, checked) -> SecurePrefs.saveSecureObject("biometric_checked", checked));

        findViewById(R.id.cancel_fp_dialog_tv).setOnClickListener((view) -> {
            // The overlay is hidden only when an authentication is in progress; without a
            // cancellation signal the tap does nothing.
            if (fingerprintHelper.getCancellationSignal() != null) {
                fingerprintHelper.getCancellationSignal().cancel();
                fingerprintDialogContent.setVisibility(View.GONE);
                fingerprintShadow.setVisibility(View.GONE);
            }
        });
    }

    private void bindViews() {
        forgotPasswordView = findViewById(R.id.forgot_password_details);
        TextView tvProtectedBy = findViewById(R.id.tv_privacy);

        tvProtectedBy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView ssoIcon = findViewById(R.id.login_sso_icon);
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ssoIcon.setTypeface(font);
        // setTextSize without a unit uses scaled pixels, so this is 26sp.
        ssoIcon.setTextSize(26);

        loginButton = findViewById(R.id.login_btn);
        loginInput = findViewById(R.id.login);
        passwordInput = findViewById(R.id.password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        ssoInput = findViewById(R.id.sso);

        loginLayout = findViewById(R.id.ll_login);
        passwordLayout = findViewById(R.id.ll_passwd);
        ssoLayout = findViewById(R.id.ll_sso);
        // The password step starts hidden; the SSO callback reveals it when no SSO is available.
        passwordLayout.setVisibility(View.GONE);

        guestAccessView = findViewById(R.id.guest_access);
        loginBox = findViewById(R.id.ll_login_box);
        progressContainer = findViewById(R.id.ll_progress_container);
        progressLabel = findViewById(R.id.tv_progress_label);
        progressBar = findViewById(R.id.pb_progress);

        biometricLoginIcon = findViewById(R.id.biometric_login_iv);
        faceTouchSwitch = findViewById(R.id.faceTouch_switch);
        faceTouchSwitch.setChecked(biometricEnabled);

        fingerprintShadow = findViewById(R.id.shadow_fp_dialog_view);
        fingerprintDialogContent = findViewById(R.id.dialog_fingerprint_content);

        progressDialog = new LoadingDialog(context);
        // Created and dismissed at once so it starts hidden; attemptLogin shows it and the SSO
        // callback, handleErrorCode or onActivityResult dismiss it.
        progressDialog.dismiss();

        // Devices without biometric support never see the biometric row, icon and switch included.
        if (!MyApplication.instance.hasBiometricSupport) {
            findViewById(R.id.ll_login_biometric).setVisibility(View.GONE);
        }
    }

    private void resetLoginState() {
        showPasswordFallback = false;
        // Keeps the presenter's company list current before any login path runs.
        presenter.loadStoredCompanies();
    }

    private void setupListeners() {
        forgotPasswordView.setOnClickListener((view) -> requestPasswordReset());

        guestAccessView.setOnClickListener((view) -> startGuestAccess());

        loginButton.setOnClickListener((view) -> attemptLogin());

        setupKeyboard(findViewById(R.id.fl_connectActivity));

        loginInput.setOnFocusChangeListener((view, isFocused) -> {
            // Hides the keyboard only when neither credential field holds focus, so moving from
            // login to password keeps it open.
            if (!loginInput.hasFocus() && !passwordInput.hasFocus()) {
                hideKeyboard(view);
            }
        });
        passwordInput.setOnFocusChangeListener((view, isFocused) -> {
            if (!passwordInput.hasFocus()) {
                hideKeyboard(view);
            }
        });
        ssoInput.setOnFocusChangeListener((view, isFocused) -> {
            if (!ssoInput.hasFocus()) {
                hideKeyboard(view);
            }
        });

        passwordInput.setOnEditorActionListener((editView, actionId, event) -> {
            // The keyboard Done action on the password field submits exactly like the login
            // button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });

        setupBiometricListeners();
    }

    /**
     * With a valid email and an empty password, the first press asks the presenter about SSO. If
     * the callback reveals the password field, a second empty press shows the empty-password
     * message. A non-empty password goes straight to login; an invalid email shows a message
     * without opening the loading dialog.
     */
    private void attemptLogin() {
        if (AppUtils.isValidEmail(loginInput.getText().toString())) {
            progressDialog.show();
            if (!passwordInput.getText().toString().isEmpty()) {
                login(loginInput.getText().toString(), passwordInput.getText().toString());
            } else {
                if (showPasswordFallback && passwordInput.getText().toString().isEmpty()) {
                    progressDialog.dismiss();
                    DialogUtils.showMessage(context, R.string.empty_fields,
                            R.string.empty_password);
                } else {
                    presenter.checkSsoAvailability(loginInput.getText().toString());
                }
            }
        } else {
            DialogUtils.showMessage(context, R.string.invalid_mail,
                    R.string.enter_valid_email);
        }
    }

    public void hideKeyboard(View view) {
        // Passing the view's window token with flags 0 closes the soft keyboard for that window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        // The expired-account dialog is shown before anything else is set up, then the normal
        // login flow continues.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("expired")) {
            DialogUtils.showAccountExpiredDialog(this);
        }

        context = this;
        presenter = new LoginPresenter(this);

        // The stored switch state counts only when the device also supports biometrics.
        biometricEnabled = SecurePrefs.getSecureObject("biometric_checked",
                false, Boolean.class) && MyApplication.instance.hasBiometricSupport;

        // Needs the presenter, so it is created after it.
        fingerprintHelper = new BiometricAuthenticator(this, presenter);

        // Order matters: views need biometricEnabled, listeners need bound views, and
        // checkSavedSession runs last because it may click the biometric icon and switch view
        // states.
        bindViews();
        resetLoginState();
        setupListeners();
        setTitle(getResources().getString(R.string.app_title));
        showViewState(ViewState.LOGIN);

        checkSavedSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog still showing while the activity is destroyed keeps its window from
        // outliving the activity.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent reads, such as the notification extras in goToMain, then see the newest
        // intent; checkSavedSession is not re-run here.
        setIntent(intent);
    }

    /**
     * Display a dialog based on the restful error code received
     *
     * @param errorCode error code
     */
    public void handleErrorCode(int errorCode) {
        // The loading dialog always closes, but while offline the view state, session and dialogs
        // are left unchanged.
        progressDialog.dismiss();
        if (FileHelper.checkConnection(this)) {
            showViewState(ViewState.LOGIN);
            presenter.logout();
            // Codes outside 401 to 405 still return to the login form and log out, but show no
            // dialog.
            switch (errorCode) {
                case 401:
                    DialogUtils.showNotAuthorizedDialog(this);
                    break;
                case 402:
                    DialogUtils.showTrialExpiredDialog(this);
                    break;
                case 403:
                    DialogUtils.showAccountExpiredDialog(this);
                    break;
                case 404:
                    DialogUtils.showMessage(this, getString(R.string.not_available),
                            getString(R.string.not_available_description));
                    break;
                case 405:
                    DialogUtils.showErrorDialog(this);
                    break;
            }
        }
    }

    /**
     * Display a dialog containing the list of affiliate company for the login
     * email address
     *
     * @param callback the callback to fire when user select the company
     */
    public void selectCompany(CompanySelectedCallback callback) {
        // With several companies the user picks one; the dialog index maps into companies, so
        // companyNames must stay in the same order.
        if (presenter.companies.size() > 1) {
            CharSequence[] items = presenter.companyNames.toArray(new CharSequence[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select your company");
            builder.setItems(items, (dialog, which) -> {
                Company company = presenter.companies.get(which);
                presenter.selectedCompany = company;
                SecurePrefs.saveSecureObject("company", company.getRootURL());
                SecurePrefs.saveSecureObject("company_name", company.getCompanyName());
                callback.onCompleted();
            });
            builder.create().show();
        } else {
            // Taken directly with one company; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            Company company = presenter.companies.get(0);
            presenter.selectedCompany = company;
            // Both paths store the chosen root URL and name before firing the callback.
            SecurePrefs.saveSecureObject("company", company.getRootURL());
            SecurePrefs.saveSecureObject("company_name", company.getCompanyName());
            callback.onCompleted();
        }
    }

    /**
     * This method handle the user login process
     *
     * @param login    the login (email address)
     * @param password the user password
     */
    public void login(String login, String password) {
        // Clears web cookies left by an earlier SSO session before a password login.
        WebViewActivity.clearCookies();

        if (!validateCredentials(login, password)) {
            return;
        }

        presenter.loadStoredCompanies();
        // Marks this as a fresh password login, so a later checkSavedSession resumes with the
        // token rather than autoLogin.
        SecurePrefs.saveObject("lastAccess", false);

        presenter.loginAllInstances(login, password);
        showViewState(ViewState.PROGRESS);
    }

    /**
     * Signs in with a password to the company already chosen as selectedCompany, as the
     * notification path in goToMain does, skipping validation.
     */
    private void startLogin(String login, String password) {
        showViewState(ViewState.PROGRESS);
        presenter.loginWithPassword(login, password);
    }

    private boolean validateCredentials(String login, String password) {
        if (login == null || login.isEmpty()) {
            // Both failures show the same generic error dialog.
            DialogUtils.showErrorDialog(context);
            return false;
        }
        if (password == null || password.isEmpty()) {
            DialogUtils.showErrorDialog(context);
            return false;
        }
        return true;
    }

    /**
     * Switched to the next screen based on the login process result
     *
     * @param showMainScreen can user switch to instance
     */
    public void goToMain(Boolean showMainScreen) {
        Intent intent = new Intent(this, MainActivity.class);

        // For a notification opened on the current instance, the notification is forwarded and the
        // stored badge count reset to 0. For another instance, the matching company becomes
        // current and a new login starts. If no company name matches, execution falls through and
        // opens the main screen without the notification extras.
        if (getIntent() != null && getIntent().getBooleanExtra("fromNotif", false)) {
            if (User.getInstance().getCompanyName() != null && User.getInstance().getCompanyName()
                    .equalsIgnoreCase(getIntent().getStringExtra("instanceName"))) {
                intent.putExtra("fromNotif", true);
                intent.putExtra("notif", getIntent().getSerializableExtra("notif"));

                SecurePrefs.saveObject("nbNotifs", 0);
            } else {
                // need to connect to other instance
                for (Company company : ((MyApplication) getApplication()).getCompanies()) {
                    String instanceName = getIntent().getStringExtra("instanceName");

                    if (company.getCompanyName() != null && company.getCompanyName().equalsIgnoreCase(instanceName)) {
                        User.getInstance().putCompanyUrl(company.getRootURL());
                        User.getInstance().setCompanyName(company.getCompanyName());
                        presenter.selectedCompany = company; // that login signs in to this company

                        // With no password in memory the user is asked for one; cancelling returns
                        // to the login form.
                        if (User.getInstance().getPasswd() == null) {
                            final EditText passwordField = new EditText(this);
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            new AlertDialog.Builder(this)
                                    .setTitle("Please enter your password")
                                    .setView(passwordField)
                                    .setPositiveButton("OK", (dialog, which) -> {
                                        User.getInstance().setPasswd(passwordField.getText().toString());
                                        startLogin(User.getInstance().getEmail(), User.getInstance().getPasswd());
                                    })
                                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                                    .setOnCancelListener(dialog -> showViewState(ViewState.LOGIN))
                                    .show();
                        } else {
                            startLogin(User.getInstance().getEmail(), User.getInstance().getPasswd());
                        }

                        // the main screen opens when this login ends
                        return;
                    }
                }
            }
        }

        // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves MainActivity without this screen
        // beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("companies", presenter.companyNames);
        intent.putExtra("companies_url", presenter.rootUrls);
        intent.putExtra("canSwitchServer", showMainScreen);
        updateProgress(80, 95);
        startActivity(intent);
        finish();
    }

    public void showViewState(ViewState viewState) {
        switch (viewState) {
            case PROGRESS:
                // INVISIBLE keeps the login box's space in the layout, so the progress container
                // does not shift it.
                loginBox.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                break;
            case LOGIN:
                loginBox.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
        }
    }

    public void updateProgress(int progress, int secondaryProgress) {
        // Progress 80 is shown as "80 %"; the percent sign is passed as an argument so the format
        // string holds no literal percent.
        progressLabel.setText(String.format(Locale.getDefault(), "%d %s", progress, "%"));
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(secondaryProgress);
    }

    public Callback<CheckSSOResponse> createSsoCallback() {
        return new Callback<CheckSSOResponse>() {

            @Override
            public void onResponse(Call<CheckSSOResponse> call, Response<CheckSSOResponse> response) {
                // Only the first row of the table is used; a non-null but empty table would make
                // get(0) throw IndexOutOfBoundsException.
                if (response.body() != null && response.body().getTable() != null) {
                    SSO sso = (SSO) response.body().getTable().get(0);

                    // The local callback URL is rewritten from SAMLAuthRequest to
                    // SAMLAuthRequestInit with quotes stripped, then the remote endpoint and the
                    // original local callback are appended as query parameters without URL
                    // encoding.
                    String callback = sso.getLocalCallBackUrl().replace("SAMLAuthRequest", "SAMLAuthRequestInit")
                            .replace("\"", "") + "&remoteEndPointUrl=" + sso.getRemoteEndPointUrl().replace("\"", "")
                            + "&localCallBackUrl=" + sso.getLocalCallBackUrl().replace("\"", "");

                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("link", callback);
                    intent.putExtra("title", "Single Sign On authentication");
                    intent.putExtra("backButton", true);
                    intent.putExtra("isSSO", true);
                    WebViewActivity.clearCookies();
                    // Request code 1; onActivityResult checks only the result code, not this
                    // value.
                    startActivityForResult(intent, 1);
                } else {
                    // A response without a table means no SSO for this email, so the form moves to
                    // the password step.
                    progressDialog.dismiss();

                    loginLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    showPasswordFallback = true;
                }
            }

            @Override
            public void onFailure(Call<CheckSSOResponse> call, Throwable t) {
                // A failed check falls back to the password step the same way as a response
                // without SSO.
                progressDialog.dismiss();
                loginLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                showPasswordFallback = true;
            }
        };
    }

    public void onLoginSuccess() {
        updateProgress(100, 100);

        // Read before saving so the same value goes to preferences and to goToMain.
        boolean switchServer = User.getInstance().isQuickswitch();

        SecurePrefs.saveSecureObject("user", User.getInstance());
        // These copies let the biometric icon in setupBiometricListeners tell whether a prior
        // login exists.
        SecurePrefs.saveSecureObject("token_copy", User.getInstance().getToken());
        SecurePrefs.saveSecureObject("email_copy", User.getInstance().getEmail());
        SecurePrefs.saveSecureObject("password_copy", User.getInstance().getPasswd());
        SecurePrefs.saveObject("quickswitch", switchServer);
        goToMain(switchServer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the result check, so the loading dialog closes even when the result is
        // ignored.
        progressDialog.dismiss();
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            if (data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();

                String email = extras.getString("email");
                String hash1 = extras.getString("hash1");
                String hash2 = extras.getString("hash2");
                String token = extras.getString("token");
                String url = extras.getString("url");

                // A hash pair takes precedence over a token; with neither, nothing further happens
                // and the screen stays as it is.
                if (hash1 != null && hash2 != null) {
                    showViewState(ViewState.PROGRESS);
                    presenter.loginSso(email, hash1, hash2);
                } else if (token != null) {
                    showViewState(ViewState.PROGRESS);
                    presenter.applyCompanyConfig(email, token, url);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only from the email step; from the password step, back returns to the
        // email step, clearing the password and the fallback flag.
        if (loginLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.GONE);
            showPasswordFallback = false;
            ssoLayout.setVisibility(View.GONE);

            passwordInput.setText("");
        }
    }

    /**
     * PROGRESS hides the login box behind the progress bar; LOGIN shows the form again.
     */
    public enum ViewState {LOGIN, PROGRESS}

    /**
     * Fired once a company has been chosen and stored in selectedCompany and SecurePrefs.
     */
    public interface CompanySelectedCallback {
        void onCompleted();
    }
}
