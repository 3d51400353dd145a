/*
 * Runs pre-P fingerprint authentication bound to a keystore-backed AES key and reacts to its
 * outcome. The constructor first generates an AES/CBC/PKCS7 key that requires user authentication,
 * under a fixed alias in the Android keystore. It then loads that key back and initialises an
 * encrypting cipher wrapped in a CryptoObject. authenticate hands that CryptoObject and a fresh
 * CancellationSignal to FingerprintManager, with this object as the callback, and cancel uses the
 * same signal. Every outcome shows a long toast; success also restores company details from
 * SecurePrefs into the User singleton and logs in with the saved email and token.
 */
package com.drarimex.onesource.android.biometric;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.SecurePrefs;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    private final Activity activity;
    /**
     * Assigned in createKey and used by the constructor right after, so createKey must run before
     * the key lookup.
     */
    private KeyStore keyStore;
    private final FingerprintManager.CryptoObject cryptoObject;
    /**
     * Replaced on every authenticate call; cancel reaches only the most recent one and does
     * nothing before the first call.
     */
    private CancellationSignal cancellationSignal;


    public FingerprintAuthHandler(Activity activity) {
        this.activity = activity;

        // Initialize the KeyStore
        createKey();

        // Keystore and cipher errors are rethrown unchecked, so the caller gets a RuntimeException
        // instead of a handler.
        try {
            // Create a Cipher for authentication
            keyStore.load(null);
            // Same alias as in createKey; AndroidKeyStore keys take no password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey("Atos_OneSource", null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The key requires user authentication, so this cipher is authorised for use only
            // after a fingerprint match through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Wrap the Cipher in a CryptoObject
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | UnrecoverableKeyException | KeyStoreException | CertificateException | IOException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
    }

    public void authenticate(FingerprintManager fingerprintManager) {
        // The new signal is made before the permission check, so cancel always has a current
        // target, even when this returns early without listening.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // FingerprintManager requires the flags argument to be 0; this object receives every
        // outcome.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Generates a key under the fixed alias on each call, so each new handler replaces the key
     * entry written by the previous one.
     */
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // An AndroidKeyStore instance must be loaded with load(null) before use.
            keyStore.load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            keyGenerator.init(new KeyGenParameterSpec.Builder("Atos_OneSource",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Cancelling through cancel() is also reported here, so a cancel shows this toast too.
        Toast.makeText(activity, "Authentication error: " + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger was read but not recognised; listening continues, so this can fire several
        // times before success or error.
        Toast.makeText(activity, "Authentication failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(activity, "Authentication help: " + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Toast.makeText(activity, "Authentication succeeded", Toast.LENGTH_LONG).show();
        // A new presenter is built from the activity, unlike the P path, which uses the presenter
        // given to BiometricAuthenticator. This path always logs in with the saved token and has
        // no fromLogout branch.
        LoginPresenter loginPresenter = new LoginPresenter(activity);

        String token = SecurePrefs.getSecureObject("token_copy", String.class);
        String email = SecurePrefs.getSecureObject("email_copy", String.class);

        User.getInstance().putCompanyUrl(SecurePrefs.getSecureObject("company", String.class));
        User.getInstance().setCompanyName(SecurePrefs.getSecureObject("company_name", String.class));

        loginPresenter.loginWithToken(email, token);

    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }
}
