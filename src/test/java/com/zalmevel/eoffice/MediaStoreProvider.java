/*
 * A content provider registered under MediaStore's authority that keeps two in-memory SQLite
 * tables, media and thumbnails, and picks the table from the third path segment of each URI. Tests
 * call install, then addPicture, which writes a JPEG and inserts its row through the content
 * resolver, which in turn reaches insert here. A query on a URI that ends in an id is narrowed to
 * that row. delete and update change nothing and report 0 rows, and every URI is typed image/jpeg.
 */
package com.zalmevel.eoffice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The phone's part in the picture tests: MediaStore's image and thumbnail tables (in SQLite, as
 * the phone keeps them), and picture files for them.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * In-memory database, made in onCreate and gone with the provider.
     */
    private SQLiteDatabase db;

    /** Registers the media store for this test's app. */
    public static MediaStoreProvider install() {
        // setupContentProvider creates the provider, runs onCreate and registers it under
        // MediaStore.AUTHORITY.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory.
        db = SQLiteDatabase.create(null);
        // The column names match MediaStore's _data, bucket_id and bucket_display_name, so code
        // that reads those constants finds them.
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
        return true;
    }

    /** Writes a picture file into folder and adds its row, as the media scanner does; its content uri. */
    public Uri addPicture(File folder, String name, int width, int height) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        writePicture(file, width, height);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // The bucket id is the hash of the folder path as text, so every picture in one folder
        // shares a bucket.
        row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().hashCode()));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        // The insert travels through the resolver back to this provider; the URI returned ends in
        // the new row's id.
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** A JPEG whose left half is red and right half blue. */
    public static void writePicture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // Clips to the right half, x from width/2 to width; for width 5 that is x 2 to 5, so the
        // blue half gets the odd column.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95, so the colours come back near their values but not exact.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** content://media/external/images/{media|thumbnails}[/id] */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // More than three segments means an id follows the table name; the caller's selection is
        // then replaced by a match on that id.
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new row id, or -1 on failure, and that value is appended to the
        // table URI.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
