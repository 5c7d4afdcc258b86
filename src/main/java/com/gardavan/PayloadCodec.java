/*
 * Converts between Strings and UTF-8 bytes with a fixed charset, so the result never depends on
 * the platform default; unmappable or malformed input is replaced rather than thrown, so neither
 * method fails on bad data.
 */
package com.gardavan;

import java.nio.charset.Charset;

/**
 * Wire form of the JSON bodies exchanged with the server: the text's UTF-8 bytes.
 */
public final class PayloadCodec {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private PayloadCodec() {
        // nothing
    }

    public static byte[] encode(String text) {
        return text.getBytes(UTF_8);
    }

    public static String decode(byte[] data) {
        return new String(data, UTF_8);
    }
}
