package ie.velvinor.delphinus.util;

import java.util.Locale;

/**
 * Coordinate formatting and string padding helpers. They take no context, so cardinal letters are
 * passed in.
 */
public class MapUtil {

    private static final int PAD_LIMIT = 8192;

    /**
     * The empty String <code>""</code>.
     */
    public static final String EMPTY = "";
    /**
     * A single space, used as the default padding.
     */
    private static final String SPACE = " ";

    /**
     * Degrees and decimal minutes, with degrees zero-padded to 2 digits for latitude and 3 for
     * longitude. For example, 53.5 latitude gives "53°30.00'" plus north, and -6.25 longitude
     * gives "006°15.00'" plus west.
     */
    public static String decimalToDDM(double decimal, boolean isLatitude, String north,
                                      String south, String east, String west) {
        // The sign comes from decimal itself, so the fraction is taken before decimal is made
        // positive.
        float degAsFloat = (float) (decimal % 1);
        degAsFloat = Math.abs(degAsFloat);

        String direction = "";
        if (isLatitude) {
            direction = decimal < 0 ? south : north;
        } else {
            direction = decimal < 0 ? west : east;
        }

        decimal = Math.abs(decimal);
        int left = (int) Math.floor(decimal);

        // Locale.ENGLISH always gives a dot as the decimal mark, whatever the device locale.
        String minutesStr = String.format(Locale.ENGLISH, "%.2f", degAsFloat * 60);
        if (minutesStr.startsWith("60")) {
            // Minutes that round up to a whole degree are carried into the degrees.
            minutesStr = "0.00";
            left++;
        }

        int thousandsDegs = 3;
        if (isLatitude) {
            thousandsDegs = 2;
        }

        String separator = ",";
        if (!minutesStr.contains(",")) {
            // split takes a regex, so the dot is escaped here, and the backslash is removed again
            // when the separator is written back.
            separator = "\\.";
        }
        String[] degMins = minutesStr.split(separator);

        return leftPad(Integer.toString(Math.abs(left)), thousandsDegs, '0') + "\u00B0"
                + leftPad(degMins[0], 2, '0') + separator.replace(("\\"), "")
                + leftPad(degMins[1], 2, '0') + "'" + direction;
    }

    /**
     * Whole degrees, minutes and seconds, with seconds truncated. For example, -6.25 longitude
     * gives "6°15'0\"" followed by a space and west.
     */
    public static String decimalToDMS(double decimal, boolean isLatitude, String north,
                                      String south, String east, String west) {

        String direction = "";
        double degAsFloat = (decimal % 1);

        if (isLatitude) {
            direction = (decimal < 0) ? south : north;
        } else {
            direction = (decimal < 0) ? west : east;
        }

        // Casting truncates toward zero, so the parts keep the input's sign until the abs calls
        // below.
        int degs = ((int) decimal);
        double minsAsDegs = degAsFloat * 60;
        int mins = (int) minsAsDegs;
        double secsAsMins = (minsAsDegs % 1);
        double secs = secsAsMins * 60;
        degs = Math.abs(degs);
        mins = Math.abs(mins);
        secs = Math.abs(secs);

        return String.valueOf(degs) + "\u00B0" + String.valueOf(mins) + "\'"
                + String.valueOf((int) secs) + '\"' + " " + direction;
    }

    /**
     * <p>Left pad a String with a specified String.</p>
     *
     * <p>Pad to a size of {@code size}.</p>
     *
     * <pre>
     * MapUtil.leftPad(null, *, *)      = null
     * MapUtil.leftPad("", 3, "z")      = "zzz"
     * MapUtil.leftPad("bat", 3, "yz")  = "bat"
     * MapUtil.leftPad("bat", 5, "yz")  = "yzbat"
     * MapUtil.leftPad("bat", 8, "yz")  = "yzyzybat"
     * MapUtil.leftPad("bat", 1, "yz")  = "bat"
     * MapUtil.leftPad("bat", -1, "yz") = "bat"
     * MapUtil.leftPad("bat", 5, null)  = "  bat"
     * MapUtil.leftPad("bat", 5, "")    = "  bat"
     * </pre>
     *
     * @param str     the String to pad out, may be null
     * @param size    the size to pad to
     * @param padStr  the String to pad with, null or empty treated as single space
     * @return left padded String or original String if no padding is necessary,
     *  {@code null} if null String input
     */
    public static String leftPad(final String str, final int size, String padStr) {
        if (str == null) {
            return null;
        }
        if (isEmpty(padStr)) {
            padStr = SPACE;
        }
        final int padLen = padStr.length();
        final int strLen = str.length();
        final int pads = size - strLen;
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // The char version handles up to PAD_LIMIT pads. Longer pads fall through to the array
        // loop below, so the two overloads never call each other endlessly.
        if (padLen == 1 && pads <= PAD_LIMIT) {
            return leftPad(str, size, padStr.charAt(0));
        }

        if (pads == padLen) {
            return padStr.concat(str);
        }
        if (pads < padLen) {
            return padStr.substring(0, pads).concat(str);
        }
        final char[] padding = new char[pads];
        final char[] padChars = padStr.toCharArray();
        for (int i = 0; i < pads; i++) {
            // Cycles through the pad string and cuts it short at the end, e.g. "yz" over 5 pads
            // gives "yzyzy".
            padding[i] = padChars[i % padLen];
        }
        return new String(padding).concat(str);
    }

    /**
     * <p>Left pad a String with a specified character.</p>
     *
     * <p>Pad to a size of {@code size}.</p>
     *
     * <pre>
     * MapUtil.leftPad(null, *, *)     = null
     * MapUtil.leftPad("", 3, 'z')     = "zzz"
     * MapUtil.leftPad("bat", 3, 'z')  = "bat"
     * MapUtil.leftPad("bat", 5, 'z')  = "zzbat"
     * MapUtil.leftPad("bat", 1, 'z')  = "bat"
     * MapUtil.leftPad("bat", -1, 'z') = "bat"
     * </pre>
     *
     * @param str  the String to pad out, may be null
     * @param size the size to pad to
     * @param padChar the character to pad with
     * @return left padded String or original String if no padding is necessary,
     *  {@code null} if null String input
     */
    public static String leftPad(final String str, final int size, final char padChar) {
        if (str == null) {
            return null;
        }
        final int pads = size - str.length();
        if (pads <= 0) {
            return str; // returns original String when possible
        }
        // Delegates with a one-character string. That version skips the char path because pads is
        // above PAD_LIMIT, so there is no loop back here.
        if (pads > PAD_LIMIT) {
            return leftPad(str, size, String.valueOf(padChar));
        }
        return repeat(padChar, pads).concat(str);
    }

    /**
     * <p>Repeat a String {@code repeat} times to form a
     * new String.</p>
     *
     * <pre>
     * MapUtil.repeat(null, 2) = null
     * MapUtil.repeat("", 0)   = ""
     * MapUtil.repeat("", 2)   = ""
     * MapUtil.repeat("a", 3)  = "aaa"
     * MapUtil.repeat("ab", 2) = "abab"
     * MapUtil.repeat("a", -2) = ""
     * </pre>
     *
     * @param str  the String to repeat, may be null
     * @param repeat  number of times to repeat str, negative treated as zero
     * @return a new String consisting of the original String repeated,
     *  {@code null} if null String input
     */
    public static String repeat(final String str, final int repeat) {
        if (str == null) {
            return null;
        }
        if (repeat <= 0) {
            return EMPTY;
        }
        final int inputLength = str.length();
        if (repeat == 1 || inputLength == 0) {
            return str;
        }
        if (inputLength == 1 && repeat <= PAD_LIMIT) {
            return repeat(str.charAt(0), repeat);
        }

        final int outputLength = inputLength * repeat;
        // Case 1 is reached only when repeat is above PAD_LIMIT.
        switch (inputLength) {
            case 1 :
                return repeat(str.charAt(0), repeat);
            case 2 :
                final char ch0 = str.charAt(0);
                final char ch1 = str.charAt(1);
                final char[] output2 = new char[outputLength];
                // Fills the output two characters at a time, from the last pair back to index 0.
                for (int i = repeat * 2 - 2; i >= 0; i--, i--) {
                    output2[i] = ch0;
                    output2[i + 1] = ch1;
                }
                return new String(output2);
            default :
                final StringBuilder buf = new StringBuilder(outputLength);
                for (int i = 0; i < repeat; i++) {
                    buf.append(str);
                }
                return buf.toString();
        }
    }

    /**
     * <p>Returns padding using the specified delimiter repeated
     * to a given length.</p>
     *
     * <pre>
     * MapUtil.repeat('e', 0)  = ""
     * MapUtil.repeat('e', 3)  = "eee"
     * MapUtil.repeat('e', -2) = ""
     * </pre>
     *
     * @param ch  character to repeat
     * @param repeat  number of times to repeat char, negative treated as zero
     * @return String with repeated character
     * @see #repeat(String, int)
     */
    public static String repeat(final char ch, final int repeat) {
        if (repeat <= 0) {
            return EMPTY;
        }
        final char[] buf = new char[repeat];
        for (int i = repeat - 1; i >= 0; i--) {
            buf[i] = ch;
        }
        return new String(buf);
    }

    /**
     * <p>Checks if a String is empty ("") or null.</p>
     *
     * <pre>
     * MapUtil.isEmpty(null)      = true
     * MapUtil.isEmpty("")        = true
     * MapUtil.isEmpty(" ")       = false
     * MapUtil.isEmpty("bob")     = false
     * MapUtil.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs  the String to check, may be null
     * @return {@code true} if the String is empty or null
     */
    private static boolean isEmpty(final String cs) {
        return cs == null || cs.length() == 0;
    }


}
