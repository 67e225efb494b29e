/*
 * Builds random strings over a 62-character alphabet of letters and digits, all drawn from one
 * shared SecureRandom.
 */
package com.xiaomi.mimc;

import java.security.SecureRandom;

public final class NameGenerator {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * That many random letters and digits.
     */
    public static String generate(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks an index from 0 to 61. A length of 0 gives "", and a negative
            // length throws from the StringBuilder constructor.
            s.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return s.toString();
    }
}
