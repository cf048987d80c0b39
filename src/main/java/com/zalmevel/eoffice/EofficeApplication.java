package com.zalmevel.eoffice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalmevel.eoffice.util.LanguageUtil;

import okhttp3.OkHttpClient;

/**
 * The application: holds the app's settings and its shared HTTP client for every screen.
 */
public class EofficeApplication extends Application {

    public static EofficeApplication mApplication;
    public static SharedPreferences mPref;
    public static OkHttpClient eofficeOkHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        eofficeOkHttpClient = new OkHttpClient();
        // The server's address is the setting serverAdd, e.g. http://127.0.0.1:8080/client.do.
        Constants.serverAdd = LanguageUtil.getValue("serverAdd", "");
    }

    /**
     * Loads the saved theme colour into BaseActivity.themeColor; empty when none is saved.
     */
    public void getthemeColor() {
        BaseActivity.themeColor = mPref.getString("themeColor", "");
    }
}
