/*
 * Hashes a string with SHA-256 into 64 lower-case hex characters, and equal input always gives
 * equal output.
 */
package com.brinerex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * One-way SHA-256 hash as lower-case hex, so analytics gets a stable user id and not the
     * number itself.
     */
    public static String hash(String value) {
        try {
            // UTF-8 is fixed, so the same value hashes the same whatever the device's default
            // charset; a null value throws.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x keeps the leading zero and formats the signed byte as unsigned, so byte -1
                // gives "ff".
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
