package com.dalvatro.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting helpers.
 */
public class DateUtils {

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern in the default time zone,
     * e.g. getDateToString(0L, "yyyy-MM-dd HH:mm").
     */
    public static String getDateToString(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(millis));
    }
}
