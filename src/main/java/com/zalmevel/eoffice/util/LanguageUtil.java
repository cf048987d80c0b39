package com.zalmevel.eoffice.util;

import com.zalmevel.eoffice.EofficeApplication;

/**
 * Reads the values the app holds in its settings (texts and switches the server hands the app).
 */
public class LanguageUtil {

    /** The value held under key, or defaultValue when none is held. */
    public static String getValue(String key, String defaultValue) {
        String value = EofficeApplication.mPref.getString(key, "");
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }
}
