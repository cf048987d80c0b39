package com.zalmevel.eoffice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pictures confirmed with OK in the picker, and the decoder the picture screens share.
 */
public class Bimp {

    /** Path to bitmap of the confirmed pictures, in the order they were picked. */
    public static Map<String, Bitmap> selectedMap = new LinkedHashMap<String, Bitmap>();

    private static final int MAX_SIDE = 1000;

    public static void clearDatas() {
        selectedMap.clear();
    }

    /**
     * Decodes the picture at path, halving it until neither side exceeds 1000 px. Null when the
     * file is no picture; IOException when it cannot be read.
     */
    public static Bitmap revitionImageSize(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_SIDE
                || options.outHeight / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = new BufferedInputStream(new FileInputStream(path));
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }
}
