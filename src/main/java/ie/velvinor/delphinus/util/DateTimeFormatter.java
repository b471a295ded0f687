package ie.velvinor.delphinus.util;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text for the app, its database and its server.
 *
 * The app's own form, used for every date it stores or sends and for the dates the server sends
 * back, is DelphinusConstants.DELPHINUS_DATETIME_FORMAT, "dd/MM/yyyy HH:mm:ss Z" (for example
 * "14/06/2019 10:05:00 +0100"), written with English digits in the device's time zone. The
 * formatForX methods turn such a string into the text shown on one screen, in the device's zone;
 * text they cannot read is shown as it is. The weather methods read the ISO 8601 times of the FMI,
 * DWD and yr.no feeds.
 */
public class DateTimeFormatter {

    private static final String TAG = "DateTimeFormatter";

    private static final String DATE_TIME_WITHOUT_ZONE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ISO_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** Hours of forecast asked of the FMI service. */
    private static final int FMI_FORECAST_HOURS = 48;

    public static SimpleDateFormat getSimpleDateFormatter() {
        return new SimpleDateFormat(DelphinusConstants.DELPHINUS_DATETIME_FORMAT, Locale.ENGLISH);
    }

    public static String formatDate(Date date) {
        return getSimpleDateFormatter().format(date);
    }

    public static String formatNow() {
        return formatDate(new Date());
    }

    /**
     * Reads a date in the app's form. Text without the zone offset is read in the device's zone.
     * Returns null for null or unreadable text.
     */
    public static Date parse(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            return getSimpleDateFormatter().parse(dateTime);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(DATE_TIME_WITHOUT_ZONE_FORMAT, Locale.ENGLISH).parse(dateTime);
            } catch (ParseException e2) {
                Bugfender.w(TAG, "Unreadable date: " + dateTime);
                return null;
            }
        }
    }

    /** Hour and minute as "HH:mm", for example 9, 5 gives "09:05". */
    public static String formatTime(int hourOfDay, int minute) {
        return String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute);
    }

    /** Day only, for the trip summaries: "14/06/2019". */
    public static String formatToDDMMYYYY(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy");
    }

    /** A trip's start in the history list: "14 Jun 2019 10:05". */
    public static String formatForTripHistory(String dateTime) {
        return reformat(dateTime, "dd MMM yyyy HH:mm");
    }

    /** When a message was sent: "14/06/2019 10:05". */
    public static String formatForMessageCentre(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy HH:mm");
    }

    /** When a SAR vessel's position was taken: "14/06/2019 10:05:00". */
    public static String formatForSarVesselGeoView(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy HH:mm:ss");
    }

    /** When a flag alpha was raised: "14/06/2019 10:05". */
    public static String formatForFlagAlpha(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy HH:mm");
    }

    /** When an incident photo was taken: "14/06/2019 10:05". */
    public static String formatForIncidentPhoto(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy HH:mm");
    }

    /** Until when an asset's self test runs: "14/06/2019 10:05". */
    public static String formatForAssetSelfTest(String dateTime) {
        return reformat(dateTime, "dd/MM/yyyy HH:mm");
    }

    /** Time of day of a ping in a performance trip replay: "10:05:00". */
    public static String formatForPerfReports(String dateTime) {
        return reformat(dateTime, "HH:mm:ss");
    }

    /** Time of day of the last emergency tracking ping: "10:05". */
    public static String formatForEmergencyTracking(String dateTime) {
        return reformat(dateTime, "HH:mm");
    }

    /** Time of day a group member last reported, on the in-app map: "10:05:00". */
    public static String formatForInAppMap(String dateTime) {
        return reformat(dateTime, "HH:mm:ss");
    }

    /**
     * A flotilla or group code time, given in seconds since the epoch, in the given locale's
     * medium date and short time style.
     */
    public static String flotillaDateTime(long epochSeconds, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                .format(new Date(epochSeconds * 1000L));
    }

    /**
     * The start and end times of the FMI forecast request, in UTC: from the start of the current
     * hour to FMI_FORECAST_HOURS later, for example "2019-06-14T09:00:00Z".
     */
    public static String[] nowToFMIWeatherServiceDataFormat() {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat format = isoUtcFormat();
        String start = format.format(calendar.getTime());
        calendar.add(Calendar.HOUR_OF_DAY, FMI_FORECAST_HOURS);
        String end = format.format(calendar.getTime());
        return new String[]{start, end};
    }

    /** An FMI forecast time such as "2019-06-14T09:00:00Z"; null if unreadable. */
    public static Date fmiWeatherServiceDateStringToDate(String dateTime) {
        return parseIso(dateTime, UTC);
    }

    /** The FMI response time stamp for the forecast header: "Friday 14 June, 10:05". */
    public static String fmiDateToHeaderDisplayDate(String dateTime) {
        return format(parseIso(dateTime, UTC), dateTime, "EEEE d MMMM, HH:mm", TimeZone.getDefault());
    }

    /** When a DWD report was issued: "14/06/2019 10:05". */
    public static String dwdWeatherDateToDisplayDate(String dateTime) {
        return format(parseIso(dateTime, UTC), dateTime, "dd/MM/yyyy HH:mm", TimeZone.getDefault());
    }

    /** When a yr.no forecast was updated: "14.06.2019 10:05". */
    public static String yrNoDateToRSWeatherDate(String dateTime, String timezone) {
        TimeZone zone = displayZone(timezone);
        return format(parseIso(dateTime, zone), dateTime, "dd.MM.yyyy HH:mm", zone);
    }

    /** The day heading of a yr.no forecast block: "Friday, 14.06.2019". */
    public static String yrNoDateToRSWeatherBlockDate(String dateTime, String timezone) {
        TimeZone zone = displayZone(timezone);
        return format(parseIso(dateTime, zone), dateTime, "EEEE, dd.MM.yyyy", zone);
    }

    /** The period of a yr.no forecast row: "10:00 - 11:00", or "10:00" when it has no end. */
    public static String yrNoFromToDateToString(String from, String to, String timezone) {
        TimeZone zone = displayZone(timezone);
        String fromText = format(parseIso(from, zone), from, "HH:mm", zone);
        if (to == null) {
            return fromText;
        }
        return fromText + " - " + format(parseIso(to, zone), to, "HH:mm", zone);
    }

    private static String reformat(String dateTime, String pattern) {
        return format(parse(dateTime), dateTime, pattern, TimeZone.getDefault());
    }

    /** The date in the pattern and zone, or the original text when the date could not be read. */
    private static String format(Date date, String original, String pattern, TimeZone zone) {
        if (date == null) {
            return original;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * Reads "yyyy-MM-ddTHH:mm:ss": as UTC when it ends in "Z", otherwise in the given zone. Null
     * for null or unreadable text.
     */
    private static Date parseIso(String dateTime, TimeZone localZone) {
        if (dateTime == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.ENGLISH);
        format.setTimeZone(dateTime.endsWith("Z") ? UTC : localZone);
        try {
            return format.parse(dateTime);
        } catch (ParseException e) {
            Bugfender.w(TAG, "Unreadable date: " + dateTime);
            return null;
        }
    }

    private static SimpleDateFormat isoUtcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_UTC_FORMAT, Locale.ENGLISH);
        format.setTimeZone(UTC);
        return format;
    }

    /** The named zone, or the device's zone when the name is not a known zone (yr.no sends "N/A"). */
    private static TimeZone displayZone(String timezone) {
        if (timezone != null) {
            TimeZone zone = TimeZone.getTimeZone(timezone);
            if (zone.getID().equals(timezone)) {
                return zone;
            }
        }
        return TimeZone.getDefault();
    }
}
