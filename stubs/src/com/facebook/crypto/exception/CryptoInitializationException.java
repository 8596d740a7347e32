/*
 * Stand-in for Conceal's CryptoInitializationException (see Crypto).
 */
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
