/*
 * Static helpers for the gateway's checked hash: encodePart URL-encodes form values with null
 * taken as empty, and hash produces a lower-case hex SHA-256 digest.
 */
package eu.garvivik.mybroadband;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash that the gateway checks on the result and bg forms.
 */
public class HashUtil {

    /**
     * URL-encodes a form value (UTF-8). null counts as empty.
     */
    public static String encodePart(String part) {
        if (part == null) {
            return "";
        }
        try {
            return URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this fallback to the unencoded
            // value is not reached in practice.
            return part;
        }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte non-negative and %02x pads it to two digits, so
                // -1 becomes ff and 10 becomes 0a; a 32-byte digest gives 64 characters.
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // A failure yields empty text rather than an exception.
            return "";
        }
    }
}
