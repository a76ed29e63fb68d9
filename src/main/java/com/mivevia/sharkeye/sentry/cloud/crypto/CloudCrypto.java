/*
 * Provides the hashing, signing and AES helpers for cloud requests, all stateless apart from one
 * shared random generator. The hash helpers and encrypt return upper-case hex from hex, while
 * checkcode lower-cases its digest. encrypt and decrypt convert between text and hex around the
 * shared crypt method, and they use unhex for both the key and the ciphertext.
 */
package com.mivevia.sharkeye.sentry.cloud.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CloudCrypto {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CloudCrypto() {
    }

    public static String md5(String value) {
        return hash("MD5", value);
    }

    /**
     * Any failure, including a null value throwing while converting to bytes, is caught and
     * rethrown as IllegalStateException.
     */
    private static String hash(String algorithm, String value) {
        try {
            return hex(MessageDigest.getInstance(algorithm)
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cloud hash unavailable");
        }
    }

    public static String loginKey(String password) {
        // The inner digest is upper-case hex, so the outer MD5 hashes those 32 upper-case
        // characters rather than the raw digest bytes.
        return md5(md5(password));
    }

    public static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes give 32 upper-case hex characters.
        return hex(bytes);
    }

    // SHA-1 hex with leading zeros of each byte dropped and every other byte lower-cased.
    public static String sha1Mixed(String value) {
        // For example, a digest starting with bytes 0x0A and 0x3F begins "A3f".
        String sha1 = hash("SHA-1", value);
        StringBuilder mixed = new StringBuilder();
        for (int i = 0; i < sha1.length(); i++) {
            char c = sha1.charAt(i);
            if (c == '0' && i % 2 == 0) {
                continue;
            }
            if ((i / 2) % 2 != 0) {
                c = Character.toLowerCase(c);
            }
            mixed.append(c);
        }
        return mixed.toString();
    }

    public static String signString(JSONObject payload, String password) {
        List<String> keys = new ArrayList<>();
        Iterator<String> names = payload.keys();
        while (names.hasNext()) {
            keys.add(names.next());
        }
        // Sorting by String order makes the result independent of JSONObject iteration order; for
        // example, {b:2,a:1} with password p gives "a=1&b=2&password=p".
        Collections.sort(keys);
        StringBuilder value = new StringBuilder();
        for (String key : keys) {
            if (value.length() > 0) {
                value.append('&');
            }
            value.append(key).append('=').append(String.valueOf(payload.opt(key)));
        }
        // An empty payload yields a string starting with "&password=".
        return value.append("&password=").append(password).toString();
    }

    // Lower-case MD5 of the payload with its four 8-character blocks reordered.
    public static String checkcode(JSONObject payload) {
        String md5 = md5(payload.toString()).toLowerCase(Locale.US);
        // The result is the last block, then the second, the third, and finally the first. The
        // hash covers the exact serialized JSON text.
        return md5.substring(24, 32) + md5.substring(8, 16)
                + md5.substring(16, 24) + md5.substring(0, 8);
    }

    public static String encrypt(String plainText, String key) {
        return hex(crypt(Cipher.ENCRYPT_MODE,
                plainText.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String decrypt(String cipherHex, String key) {
        // A malformed cipherHex is rejected by unhex before crypt runs, and a wrong key or bad
        // padding surfaces as IllegalArgumentException.
        return new String(crypt(Cipher.DECRYPT_MODE, unhex(cipherHex), key),
                StandardCharsets.UTF_8);
    }

    // AES-CBC with a hex-encoded key and an all-zero IV.
    private static byte[] crypt(int mode, byte[] input, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's hex must decode to 16, 24 or 32 bytes, otherwise init throws and the
            // exception is rewrapped.
            cipher.init(mode,
                    new SecretKeySpec(unhex(key), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cloud encrypted payload invalid");
        }
    }

    public static String hex(byte[] bytes) {
        char[] value = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps bytes at or above 0x80 from producing negative indices; for
            // example, 0xAB yields 'A' then 'B'.
            int b = bytes[i] & 0xFF;
            value[i * 2] = HEX[b >>> 4];
            value[i * 2 + 1] = HEX[b & 0x0F];
        }
        return new String(value);
    }

    public static byte[] unhex(String value) {
        if (value == null || value.length() % 2 != 0) {
            throw new IllegalArgumentException("Cloud hex invalid");
        }
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts either letter case, and an empty string yields an empty
            // array.
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Cloud hex invalid");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
