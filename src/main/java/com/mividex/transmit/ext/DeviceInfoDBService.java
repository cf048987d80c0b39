/*
 * Keeps the stored keys in a SQLite table of address and name; SQLiteOpenHelper creates the table
 * on the first open, and listAll reads every row back as DataWrapper pairs.
 */
package com.mividex.transmit.ext;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys stored on the phone, in the library's own database.
 */
public class DeviceInfoDBService extends SQLiteOpenHelper {
    private static final String TABLE = "device_info";

    public DeviceInfoDBService(Context context) {
        super(context, "es_device_info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Address is the primary key, so a Bluetooth address is stored at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<DataWrapper> listAll() {
        List<DataWrapper> result = new ArrayList<DataWrapper>();
        // Columns come as name then address, matching indexes 0 and 1 below; the cursor closes
        // even when reading fails, and no rows give an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "address"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(new DataWrapper(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
