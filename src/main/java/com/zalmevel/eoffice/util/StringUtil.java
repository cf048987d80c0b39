package com.zalmevel.eoffice.util;

import java.util.UUID;

public class StringUtil {

    /** True for null and for "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** A random UUID without its dashes. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
