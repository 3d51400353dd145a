/*
 * Stores objects as JSON strings in one of two SharedPreferences held by MyApplication, a plain
 * one or an encrypted one, and encrypts and decrypts single strings with the application's AES
 * key. Getters fall back to a default when a key is missing. The key itself is kept as a JSON byte
 * array under "SECRETKEY" in the encrypted preferences.
 */
package com.drarimex.onesource.android.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.model.User;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs<T> {

    private static SharedPreferences getPrefs(Boolean withEncryption) {
        // true selects the encrypted preferences and false the plain ones.
        return withEncryption ? MyApplication.instance.encryptedPrefs :
                MyApplication.instance.appPrefs;
    }

    public static <T> void saveObject(String name, T object) {
        SharedPreferences.Editor editor = SecurePrefs.getPrefs(false).edit();
        editor.putString(name, GsonHelper.toJson(object));
        editor.apply();
    }

    public static <T> T getObject(String name, Object defaultValue, Class<T> valueClass) {
        SharedPreferences preferences = getPrefs(false);
        // A missing key reads as "", which Gson parses to null, so the default is returned.
        T object = valueClass.cast(GsonHelper.fromJson(preferences.getString(name, ""), valueClass));
        // For Boolean and boolean the fallback is always false, whatever defaultValue is.
        if (valueClass == Boolean.class || valueClass == boolean.class)
            return object != null ? object : (T) (Boolean) false;
        return object != null ? object : (T) defaultValue;
    }

    public static <T> void saveSecureObject(String name, T object) {
        final SharedPreferences.Editor editor = SecurePrefs.getPrefs(true).edit();
        editor.putString(name, GsonHelper.toJson(object));
        editor.apply();
    }
    public static <T> T getSecureObject(String name, Class<T> valueClass) {
        return getSecureObject(name, null, valueClass);
    }
    public static <T> T getSecureObject(String name, Object defaultValue, Class<T> valueClass) {
        SharedPreferences securePreferences = getPrefs(true);

        // A missing key gives null JSON and so null, then the same fallback rules as getObject
        // apply.
        T object = valueClass.cast(GsonHelper.fromJson(securePreferences.getString(name, null), valueClass));
        if (valueClass == Boolean.class || valueClass == boolean.class)
            return object != null ? object : (T) (Boolean) false;
        return object != null ? object : (T) defaultValue;
    }
    /**
     * null stays null and "" stays "", with no encryption; an encryption error is printed and
     * gives null.
     */
    public static String encrypt(String value) {
        String encryptedValue = null;
        if (value != null) {
            if (!value.isEmpty()) {
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, MyApplication.instance.secretKey);
                    byte[] bytes = cipher.doFinal(value.getBytes("UTF-8"));
                    // Base64.DEFAULT may add line breaks; decrypt's Base64.decode reads them back.
                    encryptedValue = Base64.encodeToString(bytes, Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                encryptedValue = "";
        }
        return encryptedValue;
    }

    public static void saveUser(User user) {
        saveSecureObject("user", user);
    }

    public static SecretKey getSecretKey() {
        // Returns null when no key has been saved.
        byte[] bytes = getSecureObject("SECRETKEY", byte[].class);
        SecretKey key = null;
        if (bytes != null)
            key = new SecretKeySpec(bytes, 0, bytes.length, "AES");
        return key;
    }

    public static void saveSecretKey(SecretKey secretKey) {
        saveSecureObject("SECRETKEY", secretKey.getEncoded());
    }

    /**
     * Mirrors encrypt: null gives null, "" gives "", and text that fails to decode or decrypt
     * gives null.
     */
    public static String decrypt(String string) {
        String value;
        if (string != null) {
            if (!string.isEmpty()) {
                try {
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, MyApplication.instance.secretKey);
                    byte[] bytes = Base64.decode(string, Base64.DEFAULT);
                    bytes = cipher.doFinal(bytes);
                    value = new String(bytes, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    value = null;
                }
            } else
                value = "";
        } else
            value = null;

        return value;
    }
}
