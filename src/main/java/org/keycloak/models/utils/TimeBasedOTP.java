package org.keycloak.models.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-time passwords of RFC 4226 (HOTP, by counter) and RFC 6238 (TOTP, by time), and the base32 form of their secret.
 */
public final class TimeBasedOTP {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TimeBasedOTP() {
    }

    public static String generateSecret() {
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            secret.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return secret.toString();
    }

    /** The code of a counter (HOTP), of a given number of digits, with an HMAC algorithm such as {@code HmacSHA1}. */
    public static String generate(String secret, long counter, int digits, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "RAW"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16 | (hash[offset + 2] & 0xff) << 8 | hash[offset + 3] & 0xff;
            return String.format("%0" + digits + "d", binary % (int) Math.pow(10, digits));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The counter, within the look-ahead window from the given one, whose code is the given one; -1 when none is. */
    public static long match(String code, String secret, long counter, int window, int digits, String algorithm) {
        for (long candidate = counter - window; candidate <= counter + window; candidate++) {
            if (generate(secret, candidate, digits, algorithm).equals(code)) {
                return candidate;
            }
        }
        return -1;
    }

    public static String encodeBase32(String secret) {
        StringBuilder encoded = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte value : secret.getBytes(StandardCharsets.UTF_8)) {
            buffer = buffer << 8 | value & 0xff;
            bits += 8;
            while (bits >= 5) {
                encoded.append(BASE32.charAt(buffer >> (bits - 5) & 31));
                bits -= 5;
            }
        }
        return bits > 0 ? encoded.append(BASE32.charAt(buffer << (5 - bits) & 31)).toString() : encoded.toString();
    }
}
