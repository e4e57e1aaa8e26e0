package com.fw.luvline.commonUtils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "". A string of spaces is not empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
