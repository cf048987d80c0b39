/*
 * Stores a few language settings and one-time dialog flags in a private SharedPreferences file
 * named language_setting, through one instance shared by the whole process. Each save method opens
 * an editor, writes one key and commits synchronously. Each getter reads the same key back, with
 * false or an empty string as the default. The system locale is kept only in memory on the
 * instance, so it is Locale.CHINA after every process start and is never written to the file.
 */
package com.zalmevel.eoffice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SPUtil {

    /**
     * Volatile so that a thread which skips the lock in getInstance still sees a fully built
     * object.
     */
    private static volatile SPUtil instance;

    private final SharedPreferences mSharedPreferences;
    private final String SP_NAME =  "language_setting";
    private final String TAG_LANGUAGE = "language_select";//当前语言，lang_tag
    private final String TAG_LANGUAGE_VERSION = "language_version"; //当前语言版本,lang_version
    private final String TAG_SYSTEM_LANGUAGE = "system_language";//系统语言

    private final String TAG_HAS_OPENED_MULTILANGUAGE = "has_opened_multilanguage";
    private final String TAG_IS_FROM_LOGINACTIVITY = "is_from_loginActivity";
    private final String TAG_IS_OPEN_NOTIFICATION_PERMISSION_DIALOG = "is_open_notification_permission_dialog";
    private final String TAG_HAS_SHOW_PRIVACY_DIALOG = "has_show_privacy_dialog";
    /**
     * Held in memory only; it stays Locale.CHINA until setSystemCurrentLocal is called.
     */
    private Locale systemCurrentLocal = Locale.CHINA;

    public SPUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getmSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Double-checked locking: only the first caller's context is used to open the preferences
     * file, and contexts passed on later calls are ignored.
     */
    public static SPUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (SPUtil.class) {
                if (instance == null) {
                    instance = new SPUtil(context);
                }
            }
        }
        return instance;
    }

    //hasOpen 未写入，仅提交空的编辑
    public void saveHasOpenedMultiLanguage(boolean hasOpen){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.commit();
    }


    public void saveIsFromLoginActivity(boolean isFrom){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_IS_FROM_LOGINACTIVITY, isFrom);
        // commit writes synchronously before returning, so a read straight after it sees the new
        // value.
        editor.commit();
    }
    public boolean getIsFromLoginActivity(){
        return mSharedPreferences.getBoolean(TAG_IS_FROM_LOGINACTIVITY, false);
    }

    public Locale getSystemCurrentLocal() {
        return systemCurrentLocal;
    }

    public void setSystemCurrentLocal(Locale systemCurrentLocal) {
        this.systemCurrentLocal = systemCurrentLocal;
    }

    public void saveCurrentLanguage(String currentLanguage) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TAG_LANGUAGE, currentLanguage);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing is saved. Any exception from the read, such as a
     * ClassCastException when the key holds a non-string value, is printed and also yields an
     * empty string.
     */
    public String getCurrentLanguageTag() {
        try {
            return mSharedPreferences.getString(TAG_LANGUAGE, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The argument is stored under the version key, not the language key, whatever its parameter
     * name suggests.
     */
    public void saveCurrentLanguageVersion(String currentLanguage) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TAG_LANGUAGE_VERSION, currentLanguage);
        editor.commit();
    }

    /**
     * Uses the same empty-string fallback as getCurrentLanguageTag, both when the key is missing
     * and when the read throws.
     */
    public String getCurrentLanguageVersion() {
        try {
            return mSharedPreferences.getString(TAG_LANGUAGE_VERSION, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void saveNotificationPermissionDialogHasShow(boolean isopen){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_IS_OPEN_NOTIFICATION_PERMISSION_DIALOG, isopen);
        editor.commit();
    }

    /**
     * False until the save method has stored true.
     */
    public boolean getNotificationPermissionDialogHasShow(){
        return mSharedPreferences.getBoolean(TAG_IS_OPEN_NOTIFICATION_PERMISSION_DIALOG, false);
    }

    public void savePrivacyAlertDialogHasShow(boolean hasShow){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_HAS_SHOW_PRIVACY_DIALOG, hasShow);
        editor.commit();
    }

    public boolean getPrivacyAlertDialogHasShow(){
        return mSharedPreferences.getBoolean(TAG_HAS_SHOW_PRIVACY_DIALOG, false);
    }

}
