/*
 * Stand-in for Conceal's SystemNativeCryptoLibrary (see Crypto): the JVM's javax.crypto takes the
 * place of the native library, so it is loaded when AES-GCM can be had.
 */
package com.facebook.crypto.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Loads no native library, unlike Conceal's; it only checks that the JVM offers AES-GCM.
 */
public class SystemNativeCryptoLibrary {

    public boolean isLoaded() {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            return true;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return false;
        }
    }
}
