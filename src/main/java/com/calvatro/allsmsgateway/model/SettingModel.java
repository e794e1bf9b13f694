/*
 * Keeps application settings as rows of code, key and value text in a single SQLite table inside
 * its own database file. Callers read one entry by its code and key pair, overwrite its value, or
 * insert a new row. None of these methods enforces one row per pair, so choosing between
 * updateSetting and addSetting is left to the caller. A schema version change in either direction
 * drops the table and recreates it empty.
 */
package com.calvatro.allsmsgateway.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores code/key/value settings in one table, in a database file of its own: SmsModel keeps its
 * table in another file, at another version.
 */
public class SettingModel extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    /**
     * This file name differs from the one SmsModel opens, so each helper versions and rebuilds its
     * own table separately.
     */
    private static final String DATABASE_NAME = "SmsGateway2.db";

    private static final String TABLE_SETTING = "setting";

    private static final String KEY_ID = "id";
    private static final String KEY_CODE = "code";
    private static final String KEY_KEY = "key_name";
    private static final String KEY_VALUE = "value";

    public SettingModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SETTING_TABLE = "CREATE TABLE " +
                TABLE_SETTING + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_CODE + " TEXT,"
                +  KEY_KEY + " TEXT,"
                + KEY_VALUE + " TEXT"  + ")";

        db.execSQL(CREATE_SETTING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored setting is lost here; the recreated table starts with no rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sending downgrades through onUpgrade makes an older schema version rebuild the table
        // instead of hitting the helper's default downgrade exception.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new setting
    public void addSetting(String code, String key, String value) {
        // No lookup happens first and the table has no unique constraint on code and key, so
        // calling this for a pair that already exists adds a second row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CODE, code);
        values.put(KEY_KEY, key);
        values.put(KEY_VALUE, value);

        // Inserting Row
        db.insert(TABLE_SETTING, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    // Getting One setting
    public String[] getSetting(String code, String key) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SETTING, new String[] { KEY_CODE,
                        KEY_KEY, KEY_VALUE }, KEY_CODE + " = ? AND " + KEY_KEY + " = ?",
                new String[] { code, key }, null, null, null, null);
        // With no match, a zero-length array comes back, so callers check its length before
        // indexing. Otherwise the array holds code, key and value, in that order, from the first
        // matching row.
        if(!cursor.moveToFirst()){
            cursor.close();
            return new String[]{};
        }
        if (cursor != null)
            cursor.moveToFirst();

        String[] setting = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        cursor.close();

        return setting;
    }

    // Updating single setting
    public int updateSetting(String code, String key, String value){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only the value column changes. The returned count is the number of rows whose code and
        // key matched, so 0 means nothing is stored for that pair and 2 means two duplicate rows
        // were both rewritten.
        values.put(KEY_VALUE, value);

        // updating row
        return db.update(TABLE_SETTING, values, KEY_CODE + " = ? AND " + KEY_KEY + " = ?",
                new String[] { code, key });
    }
}
