package com.linecorp.toss.support;

/**
 * Base64 with the standard alphabet ('+', '/') and '=' padding.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64; the padding may be left out.
     *
     * @throws IllegalArgumentException if s is not valid Base64
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }

    /**
     * Encodes with padding and without line breaks.
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
