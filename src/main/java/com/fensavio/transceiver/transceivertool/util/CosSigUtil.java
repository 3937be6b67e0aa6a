/*
 * Two helpers: getUUID returns a random UUID string, and md5 returns the MD5 digest of a byte
 * array as hex.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return 32 位小写十六进制的 MD5
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking widens each byte to the range 0–255, so byte -1 becomes ff. The %02x
                // format pads to two digits, so 10 becomes 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
