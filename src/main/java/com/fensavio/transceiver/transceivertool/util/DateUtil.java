/*
 * Formats the current time as a string in the device's default locale and time zone.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private final String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    public static String getCurrentTime(String pattern) {
        // A new SimpleDateFormat is made for each call because that class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
