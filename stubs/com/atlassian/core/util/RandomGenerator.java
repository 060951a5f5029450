// Stand-in for the Jira host: random strings. Only the members the plugin calls.
package com.atlassian.core.util;

import java.security.SecureRandom;

public class RandomGenerator {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random string of the given length, made of letters, and of digits too when withDigits is set.
     */
    public static String randomString(int length, boolean withDigits) {
        String alphabet = withDigits ? LETTERS + DIGITS : LETTERS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
