package com.free.base.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The server protocol's payload encoding: Base64 of the UTF-8 JSON text.
 */
public class ResponseCodec {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        // NO_WRAP keeps the encoding on one line, with no line breaks inside long payloads.
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        // DEFAULT also accepts wrapped input; text that is not Base64 makes decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
    }
}
