/*
 * Runs KeystoreHelper under Robolectric against an in-memory keystore provider. It checks that
 * tokens saved under one alias read back, and that deleted, never-saved, IV-less, altered or
 * wrong-alias tokens all read back as an empty string rather than throwing.
 */
package com.Obvolin.Challengo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeystoreHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests assume the helper stores its ciphertext and IV in this file, so they can edit
     * those entries directly.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @BeforeClass
    public static void installKeystore() {
        // On a device the platform installs the Android Keystore provider.
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    @Test
    public void savedTokensReadBackUnderOneAlias() {
        KeystoreHelper.saveToken(context, "saveAlias", "access", "token-one");
        KeystoreHelper.saveToken(context, "saveAlias", "refresh", "token-two");

        assertEquals("token-one", KeystoreHelper.getToken(context, "saveAlias", "access"));
        assertEquals("token-two", KeystoreHelper.getToken(context, "saveAlias", "refresh"));
    }

    @Test
    public void deletedTokenReadsBackEmpty() {
        KeystoreHelper.saveToken(context, "deleteAlias", "access", "token");
        // deleteToken takes no alias, so the token is removed by its name alone.
        KeystoreHelper.deleteToken(context, "access");

        assertEquals("", KeystoreHelper.getToken(context, "deleteAlias", "access"));
    }

    @Test
    public void missingOrBrokenTokensReadBackEmpty() {
        assertEquals("", KeystoreHelper.getToken(context, "errorAlias", "neverSaved"));

        KeystoreHelper.saveToken(context, "errorAlias", "noIv", "token");
        // The IV is expected under the token name plus "_iv", and a missing IV must make getToken
        // return empty.
        prefs.edit().remove("noIv_iv").apply();
        assertEquals("", KeystoreHelper.getToken(context, "errorAlias", "noIv"));

        KeystoreHelper.saveToken(context, "errorAlias", "altered", "token");
        byte[] ciphertext = Base64.getDecoder().decode(prefs.getString("altered", null));
        // Flipping one bit of the first ciphertext byte must make decryption fail, so the altered
        // value never comes back as a token.
        ciphertext[0] ^= 1;
        prefs.edit().putString("altered", Base64.getEncoder().encodeToString(ciphertext)).apply();
        assertEquals("", KeystoreHelper.getToken(context, "errorAlias", "altered"));

        KeystoreHelper.saveToken(context, "errorAlias", "otherAlias", "token");
        // No key was ever made for anotherAlias, so this read cannot decrypt.
        assertEquals("", KeystoreHelper.getToken(context, "anotherAlias", "otherAlias"));
    }
}
