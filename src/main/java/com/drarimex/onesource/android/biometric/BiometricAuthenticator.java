/*
 * Gates re-login behind the device's biometric check, using the platform BiometricPrompt on
 * Android P and later and the older FingerprintManager with a FingerprintAuthHandler below P.
 * startAuthentication first requires a network connection and then checkDeviceSecurity, which
 * needs a secure lock screen and the matching permission, before starting whichever flow the SDK
 * level selects. On P and later the success callback reads saved credentials and company details
 * from SecurePrefs, fills the User singleton, and logs in either with email and password or with
 * the saved token. Below P the handler does its own login, and it is kept so getCancellationSignal
 * can later cancel it.
 */
package com.drarimex.onesource.android.biometric;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.ConnectActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.util.SecurePrefs;

import java.util.Objects;

public class BiometricAuthenticator {
    private final Activity activity;
    private final KeyguardManager keyguardManager;
    private final LoginPresenter loginPresenter;
    /**
     * Set only below Android P by initFingerprintManager and stays null on P and later, so it may
     * be used only on pre-P code paths.
     */
    private FingerprintManager fingerprintManager;
    /**
     * Null until startAuthentication runs below P; each such run replaces it with a new handler.
     */
    private FingerprintAuthHandler fingerprintHandler;

    public BiometricAuthenticator(Activity activity, LoginPresenter loginPresenter) {
        this.activity = activity;
        this.loginPresenter = loginPresenter;

        // Used by both canAuthenticate and checkDeviceSecurity to require a secure lock screen
        // before any biometric check.
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        initFingerprintManager();
    }

    private void initFingerprintManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }


    /**
     * Checks the USE_FINGERPRINT permission, then that at least one fingerprint is enrolled, with
     * a long toast naming the first check that fails. Precondition: call only below Android P,
     * where fingerprintManager is set.
     */
    public boolean isFingerprintReady() {
        // Check that the fingerprint permission is granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, activity.getString(R.string.fingerprint_disabled), Toast.LENGTH_LONG).show();
            return false;
        }
        // Check that the user has registered at least one fingerprint
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(activity, activity.getString(R.string.register_one_finger), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returns a callback only on P and later, and null below P. showBiometricPrompt wraps the
     * result in requireNonNull, which holds because it calls this only on P and later.
     */
    public BiometricPrompt.AuthenticationCallback createAuthenticationCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    Toast.makeText(MyApplication.getInstance(), "Authentication Success", Toast.LENGTH_SHORT).show();
                    String token = SecurePrefs.getSecureObject("token_copy", String.class);
                    String email = SecurePrefs.getSecureObject("email_copy", String.class);
                    String passwd = SecurePrefs.getSecureObject("password_copy", String.class);
                    // fromLogout selects the login path below: true logs in again with the saved
                    // email and password through ConnectActivity, so the activity must then be a
                    // ConnectActivity; false reuses the saved token through the presenter.
                    boolean fromLogout = SecurePrefs.getSecureObject("fromLogout", Boolean.class);

                    Log.e("logOut",""+fromLogout);
                    // Company URL and name are restored into the User singleton before either
                    // login call runs.
                    User.getInstance().putCompanyUrl(SecurePrefs.getSecureObject("company", String.class));
                    User.getInstance().setCompanyName(SecurePrefs.getSecureObject("company_name", String.class));

                    // Proceed with the authenticated action, such as logging in.
                    if (fromLogout) {
                        ((ConnectActivity) activity).login(email, passwd);
                    } else {
                        loginPresenter.loginWithToken(email, token);
                    }
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Used only by showBiometricPrompt, which passes it straight to authenticate without keeping
     * it, so nothing else can cancel that prompt.
     */
    public CancellationSignal createCancellationSignal() {
        final CancellationSignal signal = new CancellationSignal();
        signal.setOnCancelListener(() -> {
        });
        return signal;
    }


    public FingerprintAuthHandler getFingerprintHandler() {
        return fingerprintHandler;
    }

    /**
     * A signal that cancels the running fingerprint authentication, or null when none was started
     */
    public CancellationSignal getCancellationSignal() {
        if (fingerprintHandler == null) {
            return null;
        }
        // A new signal is made on each call, and its cancel runs the cancel of the handler
        // captured now. A handler created later by another startAuthentication is not reached
        // through a signal obtained earlier.
        final CancellationSignal signal = new CancellationSignal();
        signal.setOnCancelListener(fingerprintHandler::cancel);
        return signal;
    }

    /**
     * Same checks as checkDeviceSecurity, without telling the user
     */
    public boolean canAuthenticate() {
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return activity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
        }
        // Below P, both the permission and at least one enrolled fingerprint are required; on P
        // and later only the permission is checked.
        return activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Called by startAuthentication only on the pre-P path, right after fingerprint listening has
     * started; the P path never calls it.
     */
    public interface AuthReadyListener {
        void onAuthReady();
    }

    public void startAuthentication(AuthReadyListener listener) {
        // Short-circuits: when checkConnection returns false, checkDeviceSecurity is not
        // evaluated, so its toasts do not appear and nothing starts.
        if (!FileHelper.checkConnection(activity) || !checkDeviceSecurity()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showBiometricPrompt();
        } else {
            // Each pre-P start builds a new handler, whose constructor generates the keystore key
            // again, and replaces the handler that getCancellationSignal uses.
            fingerprintHandler = new FingerprintAuthHandler(activity);
            fingerprintHandler.authenticate(fingerprintManager);
            listener.onAuthReady();
        }
    }


    /**
     * Same conditions as canAuthenticate, but it shows a toast for the first failing check; below
     * P it defers to isFingerprintReady, which also covers enrollment.
     */
    public Boolean checkDeviceSecurity() {
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(activity, activity.getString(R.string.lock_disabled), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, activity.getString(R.string.fingerprint_disabled), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        } else {
            return isFingerprintReady();
        }
    }


    /**
     * Does nothing below Android P; the prompt texts are literals rather than string resources.
     */
    public void showBiometricPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(activity)
                    .setTitle("Biometric Authentication")
                    .setSubtitle("Authentication is required to continue")
                    .setDescription("This app uses biometric authentication to protect your data.")
                    .setNegativeButton("Cancel", activity.getMainExecutor(), (dialogInterface, which) -> {
                    })
                    .build();

        // Both the cancel button and the authentication callback run on the main executor, so the
        // success callback can show toasts and call into the activity directly.
        biometricPrompt.authenticate(createCancellationSignal(), activity.getMainExecutor(), Objects.requireNonNull(createAuthenticationCallback()));
        }
    }

}
