/*
 * Gives the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
package cn.cysazo.downloader;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keys a download's row: the lowercase hex MD5 of its URL.
 */
public class Md5 {

    public static String md5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the value non-negative, and the zero padding restores the leading
            // zeros that BigInteger drops.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
