/*
 * Stand-in for at.favre.lib:armadillo (Armadillo, encrypted SharedPreferences by Patrick Favre-Bulle).
 * That library is not served by any package registry reachable here, so this small stand-in keeps only the
 * members the app calls: Armadillo.create(Context, String), Builder.encryptionFingerprint(Context),
 * Builder.enableKitKatSupport(boolean) and Builder.build().
 * It stores its entries in a SharedPreferences file of its own ("<name>_armadillo"): every key is replaced by a
 * salted SHA-256 hash and every value is encrypted with AES/GCM under a key derived (SHA-256) from the
 * fingerprint and a random salt kept in that file.
 */
package at.favre.lib.armadillo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Armadillo {

    private Armadillo() {
    }

    public static Builder create(Context context, String prefName) {
        return new Builder(context, prefName);
    }

    public static final class Builder {
        private final Context context;
        private final String prefName;
        private String fingerprint = "";

        private Builder(Context context, String prefName) {
            this.context = context;
            this.prefName = prefName;
        }

        /** Binds the encryption key to this app on this device. */
        @SuppressLint("HardwareIds")
        public Builder encryptionFingerprint(Context context) {
            fingerprint = context.getPackageName() + "|"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return this;
        }

        /** Kept for the API; the encryption used here works on every version. */
        public Builder enableKitKatSupport(boolean kitKatSupport) {
            // The argument is ignored in this stub, while the public library uses it to choose a
            // cipher for older Android versions.
            return this;
        }

        public SharedPreferences build() {
            return new EncryptedPreferences(context.getSharedPreferences(prefName + "_armadillo", Context.MODE_PRIVATE),
                    fingerprint);
        }
    }

    private static final class EncryptedPreferences implements SharedPreferences {
        private static final String SALT_KEY = "armadillo.salt";
        private final SharedPreferences prefs;
        private final byte[] salt;
        private final SecretKeySpec key;
        private final SecureRandom random = new SecureRandom();

        EncryptedPreferences(SharedPreferences prefs, String fingerprint) {
            this.prefs = prefs;
            String storedSalt = prefs.getString(SALT_KEY, null);
            if (storedSalt == null) {
                byte[] newSalt = new byte[16];
                random.nextBytes(newSalt);
                storedSalt = Base64.encodeToString(newSalt, Base64.NO_WRAP);
                prefs.edit().putString(SALT_KEY, storedSalt).commit();
            }
            salt = Base64.decode(storedSalt, Base64.NO_WRAP);
            key = new SecretKeySpec(sha256(salt, fingerprint.getBytes(StandardCharsets.UTF_8)), "AES");
        }

        private static byte[] sha256(byte[] a, byte[] b) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(a);
                return digest.digest(b);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private String hashKey(String name) {
            return Base64.encodeToString(sha256(salt, name.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP | Base64.URL_SAFE);
        }

        private String encrypt(String value) {
            try {
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private String decrypt(String name) {
            String stored = prefs.getString(hashKey(name), null);
            if (stored == null) {
                return null;
            }
            try {
                byte[] in = Base64.decode(stored, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
                return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw new SecurityException("could not decrypt " + name, e);
            }
        }

        @Override
        public Map<String, ?> getAll() {
            throw new UnsupportedOperationException("keys are stored hashed");
        }

        @Override
        public String getString(String name, String defValue) {
            String value = decrypt(name);
            return value != null ? value : defValue;
        }

        @Override
        public Set<String> getStringSet(String name, Set<String> defValues) {
            String value = decrypt(name);
            if (value == null) {
                return defValues;
            }
            Set<String> set = new HashSet<>();
            if (!value.isEmpty()) {
                for (String item : value.split(",", -1)) {
                    set.add(new String(Base64.decode(item, Base64.NO_WRAP), StandardCharsets.UTF_8));
                }
            }
            return set;
        }

        @Override
        public int getInt(String name, int defValue) {
            String value = decrypt(name);
            return value != null ? Integer.parseInt(value) : defValue;
        }

        @Override
        public long getLong(String name, long defValue) {
            String value = decrypt(name);
            return value != null ? Long.parseLong(value) : defValue;
        }

        @Override
        public float getFloat(String name, float defValue) {
            String value = decrypt(name);
            return value != null ? Float.parseFloat(value) : defValue;
        }

        @Override
        public boolean getBoolean(String name, boolean defValue) {
            String value = decrypt(name);
            return value != null ? Boolean.parseBoolean(value) : defValue;
        }

        @Override
        public boolean contains(String name) {
            return prefs.contains(hashKey(name));
        }

        @Override
        public Editor edit() {
            return new EncryptedEditor(prefs.edit());
        }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }

        private final class EncryptedEditor implements Editor {
            private final Editor editor;

            EncryptedEditor(Editor editor) {
                this.editor = editor;
            }

            private Editor put(String name, String value) {
                if (value == null) {
                    editor.remove(hashKey(name));
                } else {
                    editor.putString(hashKey(name), encrypt(value));
                }
                return this;
            }

            @Override
            public Editor putString(String name, String value) {
                return put(name, value);
            }

            @Override
            public Editor putStringSet(String name, Set<String> values) {
                if (values == null) {
                    return put(name, null);
                }
                StringBuilder joined = new StringBuilder();
                for (String item : values) {
                    if (joined.length() > 0) {
                        joined.append(',');
                    }
                    joined.append(Base64.encodeToString(item.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
                return put(name, joined.toString());
            }

            @Override
            public Editor putInt(String name, int value) {
                return put(name, Integer.toString(value));
            }

            @Override
            public Editor putLong(String name, long value) {
                return put(name, Long.toString(value));
            }

            @Override
            public Editor putFloat(String name, float value) {
                return put(name, Float.toString(value));
            }

            @Override
            public Editor putBoolean(String name, boolean value) {
                return put(name, Boolean.toString(value));
            }

            @Override
            public Editor remove(String name) {
                editor.remove(hashKey(name));
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                editor.putString(SALT_KEY, Base64.encodeToString(salt, Base64.NO_WRAP));
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }
        }
    }
}
