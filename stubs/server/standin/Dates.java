package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time text on the wire. The app's form, "dd/MM/yyyy HH:mm:ss Z" (DelphinusConstants'
 * DELPHINUS_DATETIME_FORMAT), is used for every date the app sends and the server sends back; the
 * weather feeds use ISO 8601 in UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
final class Dates {

    static final String APP = "dd/MM/yyyy HH:mm:ss Z";
    static final String APP_WITHOUT_ZONE = "dd/MM/yyyy HH:mm:ss";
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private Dates() {
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A time in the app's form (written in UTC, "+0000"). */
    static String app(long millis) {
        return format(APP).format(new Date(millis));
    }

    static String appNow() {
        return app(System.currentTimeMillis());
    }

    /** Milliseconds of a time in the app's form (without a zone read as UTC), or the fallback. */
    static long appMillis(String s, long fallback) {
        if (s == null) {
            return fallback;
        }
        for (String pattern : new String[]{APP, APP_WITHOUT_ZONE}) {
            try {
                return format(pattern).parse(s).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return fallback;
    }

    static String iso(long millis) {
        return format(ISO).format(new Date(millis));
    }

    /** ISO 8601 with a numeric offset ("+0000"), as the Met Eireann feed gives its times. */
    static String isoOffset(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(millis));
    }
}
