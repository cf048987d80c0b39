package com.zalmevel.eoffice.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    /** The app's FileProvider (manifest, res/xml/file_paths). */
    public static final String FILE_PROVIDER_AUTHORITY = "com.zalmevel.eoffice.fileProvider";

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    public static boolean hasFile(String path) {
        return new File(path).isFile();
    }

    /** A content:// uri through which other apps may read and write file. */
    public static Uri getFileProvideUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }
}
