/*
 * Builds random strings from fixed character pools. generateId joins the current time in base 36
 * and a dash, then pads with random letters and digits to exactly 36 characters.
 */
package app.device;

import java.util.Random;

public class RandomIds {

    public static final char[] ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Appends size characters to result, creating a builder when it is null, and returns it; size
     * 0 appends nothing.
     */
    public static StringBuilder appendRandomChars(char[] pool,
                                           int size,
                                           StringBuilder result) {
        if (result == null)
            result = new StringBuilder(size);
        Random random = new Random();
        for (int i = 0; i < size; i++) {
            int index = random.nextInt(pool.length);
            result.append(pool[index]);
        }
        return result;
    }

    public static String generateId() {
        StringBuilder uniqueIdBuilder = new StringBuilder(36);
        uniqueIdBuilder.append(Long.toString(System.currentTimeMillis(), 36));
        uniqueIdBuilder.append('-');
        // Current milliseconds take 8 base-36 digits, so 27 random characters follow the dash.
        int size = 36 - uniqueIdBuilder.length();
        appendRandomChars(ALPHANUMERIC, size, uniqueIdBuilder);
        return uniqueIdBuilder.toString();
    }


}
