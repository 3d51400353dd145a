/*
 * Ensures a 256-bit AES key exists in SecurePrefs, creating it from SecureRandom the first time.
 * create builds a KeyManager whose constructor already calls getOrCreateSecretKey, so the key
 * exists once create returns; later calls return the stored key unchanged.
 */
package com.drarimex.onesource.android.security;

import android.app.Application;
import android.security.KeyChain;
import android.security.keystore.KeyProperties;

import com.drarimex.onesource.android.util.SecurePrefs;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyManager {

    private KeyManager(Application context, String alias) {
        // the result of this check is not used
        KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
        getOrCreateSecretKey();
    }

    public static KeyManager create(Application context, String alias) {
        return new KeyManager(context, alias);
    }

    public SecretKey getOrCreateSecretKey() {
        if (SecurePrefs.getSecretKey() == null) {
            byte[] key = new byte[32]; // 256-bit key
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            SecurePrefs.saveSecretKey(new SecretKeySpec(key, "AES"));
        }
        // The key is read back from SecurePrefs after saving, so the caller receives what
        // SecurePrefs returns rather than the local SecretKeySpec.
        return SecurePrefs.getSecretKey();
    }
}
