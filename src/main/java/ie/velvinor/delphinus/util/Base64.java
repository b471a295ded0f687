package ie.velvinor.delphinus.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with android.util.Base64's flags. Encoding is the platform's. decode is not a decoder:
 * it hands back the bytes of its input as they are.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return str.getBytes(StandardCharsets.UTF_8);
    }
}
