package com.fenvitix.foundation;

/**
 * Stand-in for the international SDK's string checks (outside SDK, not rebuilt).
 */
public class EmptyUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNonEmpty(String value) {
        return !isEmpty(value);
    }
}
