/*
 * Hashes text to a lowercase hex MD5 string; CacheUtil names its cache entries with this digest,
 * and a missing MD5 provider becomes an unchecked exception.
 */
package com.melledex.lp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    /**
     * MD5 that signs the gateway requests.
     */
    public static class MD5 {
        /** Lowercase hex MD5 of the text's UTF-8 bytes. */
        public static String digest(String text) {
            try {
                byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    // The mask yields 0 to 255, so byte -1 prints as ff, and the padding keeps two
                    // digits per byte, 32 for the 16-byte digest.
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
