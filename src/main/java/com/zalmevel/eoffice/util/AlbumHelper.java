/*
 * Builds the phone's picture album from MediaStore in two queries: first a map from image id to
 * thumbnail path, then every picture grouped by its bucket, each paired with its thumbnail when
 * one exists. One shared helper holds the ContentResolver, so init must be given a Context before
 * getImagesBucketList is called, or the query meets a null resolver.
 */
package com.zalmevel.eoffice.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's pictures from MediaStore, grouped into their buckets.
 */
public class AlbumHelper {

    private static AlbumHelper instance;
    private ContentResolver resolver;

    private AlbumHelper() {
    }

    public static AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Every bucket that holds pictures, in the order MediaStore lists them; read anew on each call,
     * so pictures taken meanwhile show.
     */
    public List<ImageBucket> getImagesBucketList() {
        Map<String, String> thumbnails = new HashMap<String, String>();
        Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Keyed by image id, so an image with several thumbnail rows keeps the last one
                // read.
                thumbnails.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }

        // Insertion-ordered, so buckets come out in the order their first picture was met.
        Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Grouped by bucket id, not name, so two folders with the same display name stay
                // apart.
                ImageBucket bucket = buckets.get(cursor.getString(1));
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.bucketName = cursor.getString(2);
                    buckets.put(cursor.getString(1), bucket);
                }
                // thumbnails.get gives null for a picture that has no thumbnail row.
                bucket.imageList.add(new ImageItem(cursor.getString(3), thumbnails.get(cursor.getString(0))));
            }
            cursor.close();
        }
        // Empty when the query returns null or no rows.
        return new ArrayList<ImageBucket>(buckets.values());
    }
}
