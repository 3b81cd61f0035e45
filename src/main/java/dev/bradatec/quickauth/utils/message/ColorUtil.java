/*
 * Turns colour markup into section-sign codes: colorize expands every gradient tag through
 * gradient, then converts the remaining ampersand codes.
 */
package dev.bradatec.quickauth.utils.message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ColorUtil {

    /**
     * The lazy .*? stops at the first </G>, so two tags on one line stay separate and tags cannot
     * nest.
     */
    private static final Pattern GRADIENT = Pattern.compile("<G:([0-9A-Fa-f]{6}):([0-9A-Fa-f]{6})>(.*?)</G>");
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private ColorUtil() {
    }

    /**
     * Gradients first, then '&' codes: "&a" becomes "§a". Each character inside <G:from:to>…</G>
     * gets its own hex colour, "§x§r§r§g§g§b§b", stepping evenly from the first colour to the
     * second.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        Matcher matcher = GRADIENT.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps any '$' or '\' in the coloured text from being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(gradient(matcher.group(3), matcher.group(1), matcher.group(2))));
        }
        matcher.appendTail(result);
        // Only the listed code letters change, so "&z" stays as typed, and "&A" becomes "§a".
        return LEGACY.matcher(result).replaceAll(match -> "§" + match.group(1).toLowerCase());
    }

    private static String gradient(String text, String fromHex, String toHex) {
        int from = Integer.parseInt(fromHex, 16);
        int to = Integer.parseInt(toHex, 16);
        StringBuilder result = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            // Worked: FF0000 to 0000FF over "abc" gives ratios 0, 0.5 and 1, so b gets red and
            // blue of round(127.5) = 128 each, colour 800080.
            double ratio = length == 1 ? 0 : (double) i / (length - 1);
            int rgb = 0;
            // Each shift picks one channel, red at 16, green at 8 and blue at 0, blends it and
            // writes it back in place.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int start = (from >> shift) & 0xFF;
                int end = (to >> shift) & 0xFF;
                rgb |= ((int) Math.round(start + (end - start) * ratio)) << shift;
            }
            result.append("§x");
            // %06x keeps leading zeros, so six digit codes always follow §x.
            for (char digit : String.format("%06x", rgb).toCharArray()) {
                result.append('§').append(digit);
            }
            result.append(text.charAt(i));
        }
        return result.toString();
    }
}
