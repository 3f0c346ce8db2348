/*
 * Stores keys in a local SQLite table through a nested SQLiteOpenHelper and offers queries,
 * inserts, updates and deletes on it to the package. Each row holds a name, a user id, a value
 * column and an expiration date kept as dd.MM.yyyy text. convertDate turns yyyy-MM-dd input into
 * that form, and KeyInfo also calls it when it shows a date. Query methods return open Cursors
 * that the caller must close, while the PCKey insert, the update and the delete close the database
 * after their statement.
 */
package com.altatro.paycontrol.sdk.v2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class KeysDBHelper {

    protected static final String KEYS_TABLE_NAME = "keys";
    protected static final String KEY_ID = "_id";
    protected static final String KEY_NAME = "key_name";
    protected static final String USER_ID = "user_id";
    protected static final String KEY_VALUE = "key_value";
    protected static final String DATE = "date";

    /**
     * Used when the stored value is needed, as in isPassCorrect; columnsToShowWithoutValue leaves
     * KEY_VALUE out so listing a key does not load it.
     */
    private final String[] columnsToShow = new String[]{KEY_ID, USER_ID, KEY_NAME, DATE, KEY_VALUE};
    private final String[] columnsToShowWithoutValue = new String[]{KEY_ID, USER_ID, KEY_NAME, DATE};
    private KeysOpenHelper openHelper;

    protected KeysDBHelper(Context context) {
        openHelper = new KeysOpenHelper(context);
    }

    /**
     * The returned Cursor stays open and must be closed by the caller.
     */
    protected Cursor getAllKeys() {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Dates are stored day-first (dd.MM.yyyy), so the order key puts the year and month first.
        Cursor cursor = db.query(KEYS_TABLE_NAME, columnsToShow,null,null,null,null, "substr(" + DATE + ",7,4) || substr(" + DATE + ",4,2) || substr(" + DATE + ",1,2)");
        return cursor;
    }

    protected Cursor getSelectedKey(String id, boolean includeKeyValue) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // The trailing " 1" is the LIMIT, so at most one row comes back even if ids repeated.
        Cursor cursor = db.query(KEYS_TABLE_NAME, includeKeyValue ? columnsToShow : columnsToShowWithoutValue, KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, " 1");
        return cursor;
    }

    protected void close() {
        if (openHelper != null)
            openHelper.close();
    }

    /**
     * Pads one-digit numbers with a leading zero, so 7 gives "07" and 12 gives "12".
     */
    protected static String convertDate(int date) {
        return date < 10 ? "0" + date : "" + date;
    }

    protected static String convertDate(String date) {
        // Keeps only the first ten characters, the length of yyyy-MM-dd, so any time part after
        // the date is dropped before parsing; a null date throws NullPointerException here.
        date = date.substring(0, Math.min(date.length(), "yyyy-MM-dd".length()));
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date d = format.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(d.getTime());
            // Calendar months are zero-based, hence the +1: a parsed day 7 and month index 2 give
            // "07.03." followed by the year.
            date = convertDate(calendar.get(Calendar.DAY_OF_MONTH)) + "." + convertDate(calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
        } catch (ParseException e){
            // unparsable input is returned truncated but otherwise unchanged
        }
        return date;
    }

    protected long insertKey(String keyName, String userID, String keyValue, String expirationDate) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, keyName);
        cv.put(KEY_VALUE, keyValue);
        cv.put(USER_ID, userID);
        // The date is stored as dd.MM.yyyy, the layout the substr ordering in getAllKeys expects.
        cv.put(DATE,convertDate(expirationDate));

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return db.insert(KEYS_TABLE_NAME, null, cv);
    }

    protected long insertKey(PCKey key, String password) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        long res;
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, key.getKeyName());
        cv.put(KEY_VALUE, key.getHashedKey(password));
        cv.put(USER_ID, key.getUserId());
        // Unlike the other insertKey, this stores the date exactly as getExpirationDate returns
        // it, with no convertDate call.
        cv.put(DATE, key.getExpirationDate());

        res = db.insert(KEYS_TABLE_NAME, null, cv);
        db.close();
        return res;
    }

    protected long updateKey(PCKey key, String password){
        SQLiteDatabase db = openHelper.getWritableDatabase();
        long res;
        ContentValues cv = new ContentValues();
        cv.put(KEY_VALUE, key.getHashedKey(password));

        // Rows are matched by key name rather than id, so every row with that name gets the new
        // value; the result is the number of rows changed.
        res = db.update(KEYS_TABLE_NAME,cv,KEY_NAME + " = ?", new String[]{key.getKeyName()} );
        db.close();
        return res;
    }

    /**
     * Returns true when the cursor is null or no row has this id; otherwise the answer depends on
     * whether CipherHelper can decrypt the stored value with the given hash.
     */
    protected boolean isPassCorrect(byte[] passwordHash, String id) {
        Cursor cr = getSelectedKey(id, true);
        if(cr != null){
            if(cr.getCount() > 0){
                cr.moveToFirst();
                // getColumnIndex finds KEY_VALUE only because getSelectedKey was asked to include
                // it.
                String value = cr.getString(cr.getColumnIndex(KEY_VALUE));
                cr.close();
                if(CipherHelper.decryptString(passwordHash, value) != null)
                    return true;
                return false;
            }
            cr.close();
            return true;
        }

        return true;
    }

    protected boolean isKeyNameExist(final String keyName){
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cr = db.rawQuery("SELECT * FROM " + KEYS_TABLE_NAME +" WHERE " + KEY_NAME + "=?", new String[]{String.valueOf(keyName)});
        if(cr != null){
            int count = cr.getCount();
            cr.close();
            if(count > 0)
                return true;
        }

        return false;
    }

    protected boolean isEmpty(){
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cr = db.rawQuery("SELECT * FROM " + KEYS_TABLE_NAME,null);
        if(cr != null){
            int count = cr.getCount();
            cr.close();
            if(count > 0)
                return false;
        }
        return true;
    }

    protected int deleteKey(String id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Returns the number of rows deleted, 0 when the id is not present.
        int res = db.delete(KEYS_TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        return res;
    }

    private class KeysOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes Android call onUpgrade on existing installs.
         */
        private static final int DB_VERSION = 2;
        private static final String DB_NAME = "key_information";
        private static final String KEYS_TABLE_CREATE =
                "CREATE TABLE IF NOT EXISTS " + KEYS_TABLE_NAME + " ( " +
                        KEY_ID + " integer primary key autoincrement, " +
                        KEY_NAME + " TEXT, " +
                        USER_ID + " TEXT, " +
                        KEY_VALUE + " TEXT, " +
                        DATE + " TEXT)";

        protected KeysOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(KEYS_TABLE_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and rebuilds it empty, so every stored key is lost on a
            // version change.
            db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE_NAME);
            onCreate(db);
        }
    }
}
