/*
 * Converts between Unix seconds and formatted dates through SimpleDateFormat in the JVM's default
 * time zone. A new formatter is built for each call, so no formatter is shared between threads.
 */
package com.obdevel.dev.util.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time helpers. Times are Unix seconds; dates are "yyyy-MM-dd HH:mm:ss".
 */
public class TimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getCurrentDate() {
        return getDateTime(getCurrentTime());
    }

    public static void sleep(int seconds) {
        // Multiplying by a long keeps large values exact: 3,000,000 seconds is 3,000,000,000 ms,
        // which an int cannot hold.
        sleepMillis(seconds * 1000L);
    }

    public static void sleepMillis(long millis) {
        // Zero or a negative time returns at once; Thread.sleep would throw for a negative value.
        if (millis <= 0) {
            return;
        }
        // An interrupt ends the sleep early; the exception clears the thread's interrupt flag and
        // the method just returns.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken early: the caller goes on
        }
    }

    /**
     * A duration in seconds for display.
     */
    public static String format(long seconds) {
        return String.valueOf(seconds);
    }

    public static String getDateTime(long unixSeconds) {
        return getDateTime(unixSeconds, DATE_TIME);
    }

    public static String getDateTime(long unixSeconds, String pattern) {
        // Seconds become milliseconds for Date: 0 formats as 1970-01-01 00:00:00 when the zone is
        // UTC.
        return new SimpleDateFormat(pattern).format(new Date(unixSeconds * 1000));
    }

    public static long getUnixTime(String dateTime) throws Exception {
        // Text not in the pattern throws ParseException; dividing by 1000 drops the milliseconds.
        return new SimpleDateFormat(DATE_TIME).parse(dateTime).getTime() / 1000;
    }
}
