/*
 * Encodes bytes as Base64 with NO_WRAP, so the string carries no line breaks.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

/**
 * Base64 for the data Unity receives, on one line.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
