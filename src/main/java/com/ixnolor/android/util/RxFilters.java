package com.ixnolor.android.util;

/**
 * Null-safe conversions for values read from the server, and the null filter used in Rx chains.
 */
public class RxFilters {

    public static String safeString(String value) {
        return value == null ? "" : value;
    }

    public static int safeInteger(Integer value) {
        return value == null ? 0 : value;
    }

    // A keyword answer of type "not" scores when its words are absent from the answer.
    public static boolean isNegated(String answerType) {
        return "not".equalsIgnoreCase(answerType);
    }

    public static Boolean isNotNull(Object value) {
        return value != null;
    }

    // A missing or unreadable number gives 0. For example, " 70 " gives 70.
    public static Integer toInteger(String value) {
        if (value == null) return 0;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
