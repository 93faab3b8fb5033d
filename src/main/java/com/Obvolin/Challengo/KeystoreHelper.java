/*
 * Encrypts string tokens with an AES key held in the Android Keystore, and keeps the ciphertext
 * and its IV as Base64 strings in a private SharedPreferences file. saveToken and getToken both go
 * through getKeyStore and getSecretKey, so a token must be read back with the same alias it was
 * saved with. A key is generated the first time an alias is used. deleteToken removes a token's
 * two preference entries but leaves the key in place. Failures are logged rather than thrown.
 */
package com.Obvolin.Challengo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * KeystoreHelper provides functionality to securely store and retrieve tokens
 * using the Android Keystore system combined with SharedPreferences.
 * This class handles encryption and decryption using AES/GCM/NoPadding.
 */
public class KeystoreHelper {
    // Constants for keystore and preferences
    private static final String KEYSTORE_NAME = "AndroidKeyStore";
    /**
     * All three methods use this file, so tokens saved under a different name would no longer be
     * found.
     */
    private static final String PREFS_NAME = "MyPrefs";

    // Retrieves the Android KeyStore
    private static KeyStore getKeyStore() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_NAME);
        // The Android Keystore must be loaded before use, and it takes no input stream, hence
        // null.
        ks.load(null);
        return ks;
    }

    // Generates or retrieves a secret key in the Android KeyStore
    private static SecretKey getSecretKey(KeyStore ks, String alias) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        // The first call for an alias creates the key, and later calls reuse it. The key is
        // restricted to GCM with no padding, matching the cipher transformation used in saveToken
        // and getToken.
        if (!ks.containsAlias(alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE_NAME);
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        } else {
            KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry) ks.getEntry(alias, null);
            return entry.getSecretKey();
        }
    }

    // Encrypts and stores a token securely
    public static void saveToken(Context context, String keyAlias, String keyName, String token) {
        Log.d("KeystoreHelper", "Saving token");
        try {
            KeyStore ks = getKeyStore();
            SecretKey secretKey = getSecretKey(ks, keyAlias);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider picks a fresh one for each encryption. It is read
            // back on the next line because decryption cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = cipher.getIV();
            // getBytes uses the platform default charset, as does new String in getToken, so both
            // sides decode the same way.
            byte[] encryption = cipher.doFinal(token.getBytes());

            // Convert encrypted data and IV to Base64 strings for storage
            String encryptedToken = Base64.getEncoder().encodeToString(encryption);
            String ivToken = Base64.getEncoder().encodeToString(iv);

            // Store encrypted token and IV in SharedPreferences
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(keyName, encryptedToken);
            // The IV is stored beside the ciphertext under a derived key; for keyName "auth" this
            // is "auth_iv".
            editor.putString(keyName + "_iv", ivToken);
            // apply updates the in-memory preferences at once and writes to disk later, so an
            // immediate getToken already sees the new values.
            editor.apply();

            Log.d("KeystoreHelper", "Token saved successfully");
        } catch (Exception e) {
            Log.e("KeystoreHelper", "Error saving token", e);
        }
    }

    // Retrieves and decrypts a stored token
    public static String getToken(Context context, String keyAlias, String keyName) {
        Log.d("KeystoreHelper", "Retrieving token");
        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String encryptedToken = sharedPreferences.getString(keyName, null);
            String ivToken = sharedPreferences.getString(keyName + "_iv", null);

            // Both entries must be present. After deleteToken, or before any save, this falls to
            // the empty-string branch.
            if (encryptedToken != null && ivToken != null) {
                byte[] encryption = Base64.getDecoder().decode(encryptedToken);
                byte[] iv = Base64.getDecoder().decode(ivToken);

                KeyStore ks = getKeyStore();
                SecretKey secretKey = getSecretKey(ks, keyAlias);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag is verified in doFinal. If the ciphertext, IV or key does not
                // match, doFinal throws, and the catch then returns an empty string.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                byte[] decryptedToken = cipher.doFinal(encryption);
                String token = new String(decryptedToken);

                Log.d("KeystoreHelper", "Token retrieved successfully");
                return token;
            } else {
                Log.d("KeystoreHelper", "Token or IV not found");
                // An empty string signals a missing entry, a failure, and a stored empty token
                // alike.
                return "";
            }
        } catch (Exception e) {
            Log.e("KeystoreHelper", "Error retrieving token", e);
            return "";
        }
    }

    // Deletes a stored token
    public static void deleteToken(Context context, String keyName) {
        Log.d("KeystoreHelper", "Deleting token");
        try {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Both entries are removed together to keep the pair consistent. A later saveToken
            // with the same alias reuses the existing Keystore key.
            editor.remove(keyName);
            editor.remove(keyName + "_iv");
            editor.apply();
            Log.d("KeystoreHelper", "Token deleted successfully");
        } catch (Exception e) {
            Log.e("KeystoreHelper", "Error deleting token", e);
        }
    }
}
