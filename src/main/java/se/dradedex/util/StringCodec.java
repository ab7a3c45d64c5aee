package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Checks text against character encodings.
 */
public class StringCodec {

    private StringCodec() {
    }

    /**
     * True when every character of text can be written in the encoding. An unknown encoding
     * gives false.
     */
    public static boolean isEncodable(String text, String encoding) {
        try {
            return Charset.forName(encoding).newEncoder().canEncode(text);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
