/*
 * Tracks the progress of outgoing SMS messages in a SQLite table keyed by an external message id.
 * Each row holds a phone number, a total chunk count, sent and delivered counters and a status.
 * Rows come from addSms, which inserts only when getSmsByMessageId finds no row, and from
 * counterIncrement. That method reads the current counter through getSmsCounterByMessageId and
 * either writes it back plus one or adds a new row. Lookups build SmsHelper objects by parsing
 * each integer column from its string form, and a message id of 0 on the returned object is the
 * not-found marker these methods share.
 */
package com.calvatro.allsmsgateway.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvatro.allsmsgateway.helper.SmsHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsModel extends SQLiteOpenHelper {
    /**
     * Raising this number runs onUpgrade, which discards every tracked message.
     */
    public static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "SmsGatewaySms.db";

    private static final String TABLE_SMS = "sms";

    private static final String KEY_ID = "id";
    /**
     * This is the identifier that updates, deletes and counter changes match on; only getSms uses
     * the autoincrement id column.
     */
    private static final String KEY_MESSSAGE_ID = "message_id";
    private static final String KEY_PH_NO = "phone_number";
    private static final String KEY_TOTAL_CHUNK = "total_chunk";
    private static final String KEY_SENT_COUNTER = "sent_counter";
    private static final String KEY_DELIVERED_COUNTER = "delivered_counter";
    private static final String KEY_STATUS = "status";

    public SmsModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_SMS_TABLE = "CREATE TABLE " +
                TABLE_SMS + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"  + KEY_MESSSAGE_ID + " INTEGER,"
                +  KEY_PH_NO + " TEXT,"
                + KEY_TOTAL_CHUNK + " INTEGER,"
                + KEY_SENT_COUNTER + " INTEGER,"
                + KEY_DELIVERED_COUNTER + " INTEGER,"
                + KEY_STATUS + " INTEGER" + ")";

        db.execSQL(CREATE_SMS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Wipes all tracking rows; this runs for upgrades and, through onDowngrade, for downgrades
        // too.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new sms
    public void addSms(SmsHelper sms) {
        // The lookup keeps a message id that is already stored from being inserted twice. The miss
        // placeholder is built with 0 as its first argument and is detected by getMessageId() ==
        // 0, so an incoming message id of 0 looks new and is inserted on every call.
        SmsHelper row = getSmsByMessageId(sms.getMessageId());
        if(row.getMessageId() == 0){
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_MESSSAGE_ID, sms.getMessageId());
            values.put(KEY_PH_NO, sms.getPhoneNumber());
            values.put(KEY_TOTAL_CHUNK, sms.getTotalChunk());
            values.put(KEY_SENT_COUNTER, sms.getSentCounter());
            values.put(KEY_DELIVERED_COUNTER, sms.getDeliveredCounter());
            values.put(KEY_STATUS, sms.getStatus());

            // Inserting Row
            db.insert(TABLE_SMS, null, values);
            //2nd argument is String containing nullColumnHack
            db.close(); // Closing database connection
        }
    }

    // Getting One sms
    public SmsHelper getSms(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Expects a row with this primary key to exist, since there is no empty-result branch
        // before the columns are read, unlike getSmsByMessageId.
        Cursor cursor = db.query(TABLE_SMS, new String[] { KEY_ID,
                        KEY_MESSSAGE_ID, KEY_PH_NO, KEY_TOTAL_CHUNK, KEY_SENT_COUNTER, KEY_DELIVERED_COUNTER, KEY_STATUS }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // Indexes 0 to 6 follow the projection order: id, message id, phone, chunk, sent,
        // delivered, status. Every column except the phone is parsed from text into an int.
        SmsHelper sms = new SmsHelper(Integer.parseInt(cursor.getString(0)),
                Integer.parseInt(cursor.getString(1)), cursor.getString(2),
                Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)),
                Integer.parseInt(cursor.getString(5)), Integer.parseInt(cursor.getString(6)));
        cursor.close();

        return sms;
    }

    // Getting One sms
    public SmsHelper getSmsByMessageId(int message_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SMS, new String[] { KEY_ID,
                        KEY_MESSSAGE_ID, KEY_PH_NO, KEY_TOTAL_CHUNK, KEY_SENT_COUNTER, KEY_DELIVERED_COUNTER, KEY_STATUS }, KEY_MESSSAGE_ID + "=?",
                new String[] { String.valueOf(message_id) }, null, null, null, null);

        // A miss returns a placeholder object instead of null, so callers compare getMessageId()
        // with 0 rather than checking for null. If several rows share the message id, only the
        // first is read.
        if(!cursor.moveToFirst()){
            cursor.close();
            return new SmsHelper(0, null, 0, 0, 0, 0);
        }

        if (cursor != null)
            cursor.moveToFirst();

        SmsHelper sms = new SmsHelper(Integer.parseInt(cursor.getString(0)),
                Integer.parseInt(cursor.getString(1)), cursor.getString(2),
                Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)),
                Integer.parseInt(cursor.getString(5)), Integer.parseInt(cursor.getString(6)));
        cursor.close();

        return sms;
    }

    // Getting All Smses
    public List<SmsHelper> getAllSms() {
        List<SmsHelper> smstList = new ArrayList<SmsHelper>();

        String selectQuery = "SELECT  * FROM " + TABLE_SMS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // On an empty table moveToFirst is false, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                SmsHelper sms = new SmsHelper();
                sms.setID(Integer.parseInt(cursor.getString(0)));
                sms.setMessageId(Integer.parseInt(cursor.getString(1)));
                sms.setPhoneNumber(cursor.getString(2));
                sms.setTotalChunk(Integer.parseInt(cursor.getString(3)));
                sms.setSentCounter(Integer.parseInt(cursor.getString(4)));
                sms.setDeliveredCounter(Integer.parseInt(cursor.getString(5)));
                sms.setStatus(Integer.parseInt(cursor.getString(6)));

                smstList.add(sms);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return smstList;
    }

    // Getting sms Count
    public int getSmsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_SMS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from loading every row and taking the cursor's size.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    // Updating single sms
    public int updateSms(int message_id, SmsHelper sms){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Neither the primary key nor the message id is written. The row is matched by message_id,
        // and the return value is the number of rows changed: 0 when no row has that message id.
        values.put(KEY_PH_NO, sms.getPhoneNumber());
        values.put(KEY_TOTAL_CHUNK, sms.getTotalChunk());
        values.put(KEY_SENT_COUNTER, sms.getSentCounter());
        values.put(KEY_DELIVERED_COUNTER, sms.getDeliveredCounter());
        values.put(KEY_STATUS, sms.getStatus());

        // updating row
        return db.update(TABLE_SMS, values, KEY_MESSSAGE_ID + " = ?",
                new String[] { String.valueOf(message_id) });
    }

    /**
     * type must be exactly "Sent" or "Delivered", and any other string changes nothing. The read
     * and the write are separate queries, and the value written is the stored count plus one, so a
     * stored sent count of 2 becomes 3.
     */
    public void counterIncrement(String type, int message_id){
        if("Sent".equals(type)){
            int sentCounter = getSmsCounterByMessageId("Sent", message_id);

            // A result of -1 means no row exists for this message id, so a new row is added for it
            // instead of an update.
            if(sentCounter < 0){
                addSms(new SmsHelper(message_id, null, 0, 1, 0, 0));
            } else {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(KEY_SENT_COUNTER, sentCounter + 1);

                // Updating row
                db.update(TABLE_SMS, values, KEY_MESSSAGE_ID + " = ?",
                        new String[] { String.valueOf(message_id) });
            }
        }

        if("Delivered".equals(type)){
            int deliveredCounter = getSmsCounterByMessageId("Delivered", message_id);

            // The same -1 test as for sent; a missing row is created rather than updated.
            if(deliveredCounter < 0){
                addSms(new SmsHelper(message_id, null, 0, 0, 1, 0));
            } else {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(KEY_DELIVERED_COUNTER, deliveredCounter + 1);

                // Updating row
                db.update(TABLE_SMS, values, KEY_MESSSAGE_ID + " = ?",
                        new String[] { String.valueOf(message_id) });
            }
        }
    }

    // Deleting single sms
    public void deleteSms(int message_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SMS, KEY_MESSSAGE_ID + " = ?",
                new String[] { String.valueOf(message_id) });
        db.close();
    }

    // Deleting all sms
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SMS, null, null);
        db.close();
    }

    public int getSmsCounterByMessageId(String type, int message_id){
        SmsHelper sms = getSmsByMessageId(message_id);

        // Returns -1 when no row matches, the stored value for "Chunk", "Sent" or "Delivered", and
        // 0 for any other type. A 0 alone therefore cannot tell an unknown type from a counter
        // that is zero.
        if(sms.getMessageId() == 0){
            return -1;
        }

        if("Chunk".equals(type)){
            return sms.getTotalChunk();
        } else if("Sent".equals(type)){
            return sms.getSentCounter();
        } else if("Delivered".equals(type)){
            return sms.getDeliveredCounter();
        } else {
            return 0;
        }
    }

    public boolean doesTableExist(String tableName){
        SQLiteDatabase db = this.getReadableDatabase();
        // Searches sqlite_master of this helper's own database file, so tables in the settings
        // database are not found here. String.valueOf leaves a non-null name as it is and turns
        // null into the text "null".
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = ?", new String[] { String.valueOf(tableName) });
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
}
