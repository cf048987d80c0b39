package com.zalmevel.eoffice.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an attachment into FileManager.getSaveFilePath() and builds the intent that opens it.
 */
public class DownLoadFile {

    /**
     * Fetches url on a worker thread into the save folder as name. The handler gets 123458 with the
     * percentage done (a Double, one decimal) as data arrives, 123457 with the saved file's path at
     * the end, or 123459 when the download fails.
     */
    public void downLoadFile(final String url, final String name, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(FileManager.getSaveFilePath());
                File file = new File(dir, name);
                try {
                    Request request = new Request.Builder().url(url).build();
                    try (Response response = EofficeApplication.eofficeOkHttpClient.newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        dir.mkdirs();
                        ResponseBody body = response.body();
                        long total = body.contentLength();
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                done += read;
                                if (total > 0) {
                                    handler.obtainMessage(123458, Math.round(done * 1000.0 / total) / 10.0).sendToTarget();
                                }
                            }
                        }
                    }
                    handler.obtainMessage(123457, file.getAbsolutePath()).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(123459);
                }
            }
        }).start();
    }

    /** An ACTION_VIEW intent for the file at path with its MIME type. */
    public static Intent openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), ActivityUtil.fileType(path));
        return intent;
    }
}
