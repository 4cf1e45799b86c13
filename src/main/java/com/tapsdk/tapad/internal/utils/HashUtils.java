/*
 * Hashes text to an uppercase hex MD5 digest and tests strings for being non-empty.
 */
package com.tapsdk.tapad.internal.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * MD5 的十六进制摘要
     */
    public static String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // MD5 gives 16 bytes and each prints as two uppercase digits, so the result is 32
                // characters; a negative byte prints unsigned, so -1 becomes FF.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNotEmpty(String input) {
        return input != null && input.length() > 0;
    }
}
