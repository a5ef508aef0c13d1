/*
 * Turns a Date into text with a SimpleDateFormat pattern, always using US locale symbols.
 */
package co.calrotor.app.timeutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Formats the date in the device's time zone with a SimpleDateFormat pattern.
     */
    public static String getDateStringFromDate(Date date, String pattern) {
        // Locale.US keeps digits ASCII and month or day names in English on any device language.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
