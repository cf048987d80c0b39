package com.zalmevel.eoffice.util;

import com.zalmevel.eoffice.EofficeApplication;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP fetches on the app's shared OkHttp client.
 */
public class ApacheUtility {

    /** The body of url; null when the server answers with an error status. */
    public static InputStream GetImageByUrl(String url) throws IOException {
        Response response = EofficeApplication.eofficeOkHttpClient.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        return response.body().byteStream();
    }
}
