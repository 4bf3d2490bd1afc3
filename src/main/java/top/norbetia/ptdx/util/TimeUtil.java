/*
 * Clock helpers: seconds and milliseconds since the epoch, and a minute-precision formatter using
 * the device's default locale and time zone.
 */
package top.norbetia.ptdx.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * Current time in seconds.
     */
    public static long getStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Current time in milliseconds.
     */
    public static long getStampAll() {
        return System.currentTimeMillis();
    }

    /**
     * A time in milliseconds as "yyyy-MM-dd HH:mm".
     */
    public static String format(long time) {
        // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class across
        // threads; 0 gives 1970-01-01 00:00 in a UTC zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

}
