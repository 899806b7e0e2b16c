package com.free.base.utils;

/**
 * The app keeps some config values hidden from readers. They are not decoded here: decrypt
 * refuses every value, so a caller gets an exception that says so instead of a plain value.
 */
public class CryptoUtils {

    /**
     * Throws for every input, null included; no value ever comes back.
     */
    public static String decrypt(String value) {
        throw new UnsupportedOperationException("hidden config value is not decoded here");
    }
}
