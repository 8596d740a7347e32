/*
 * Stand-in for Conceal's SharedPrefsBackedKeyChain (see Crypto): a random 256-bit AES key, made
 * once and kept in the app's SharedPreferences.
 */
package com.facebook.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

/**
 * Unlike Conceal's class, which also supplies a MAC key and fresh IVs and can destroy its keys,
 * this stub only gives the cipher key.
 */
public class SharedPrefsBackedKeyChain {

    private static final String PREFS = "crypto";
    private static final String CIPHER_KEY = "cipher_key";

    private final SharedPreferences mPrefs;

    public SharedPrefsBackedKeyChain(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized byte[] getCipherKey() throws KeyChainException {
        String stored = mPrefs.getString(CIPHER_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        if (!mPrefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
            throw new KeyChainException("cipher key not saved");
        }
        return key;
    }
}
