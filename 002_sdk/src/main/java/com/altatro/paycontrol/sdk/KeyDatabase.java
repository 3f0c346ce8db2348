/*
 * Stores key records in the SQLite database key_information, table keys, opened through the inner
 * SQLiteOpenHelper. Rows are read either as KeyInfo summaries for listing or as PCKey objects. For
 * a PCKey, key_type_system selects DssKey or EcdsaKey, and the encrypted key blobs are loaded only
 * when the caller asks for them. Flag columns count as true only when they hold 1, and the key
 * type is read as a TypeSystem ordinal. The class can also report whether the table is empty and
 * delete every row, and close() releases the helper.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class KeyDatabase {

    private KeyDatabaseHelper helper;
    /**
     * Full column list, used when the encrypted key values are wanted.
     */
    private final String[] columns = new String[]{"_id", "user_id", "key_name", "date", "key_type_system", "key_id_system", "key_fingerprint", "key_fingerprint_set", "key_url_online", "key_url_is", "encrypting_algorithm", "key_devicetoken", "key_value", "public_key", "private_key"};
    /**
     * The same list without key_value and private_key, for reads that leave out the encrypted key
     * values.
     */
    private final String[] publicColumns = new String[]{"_id", "user_id", "key_name", "date", "key_type_system", "key_id_system", "key_fingerprint", "key_fingerprint_set", "key_url_online", "key_url_is", "encrypting_algorithm", "key_devicetoken", "public_key"};

    protected KeyDatabase(Context context) {
        helper = new KeyDatabaseHelper(context);
    }

    protected Cursor queryAll() {
        // Rows come back sorted by the date column, compared as text.
        return helper.getReadableDatabase().query("keys", columns, null, null, null, null, "date");
    }

    protected KeyInfo[] getAllKeys() {
        KeyInfo[] keys = new KeyInfo[0];
        Cursor cursor = this.queryAll();
        int counter = 0;
        if (cursor != null) {
            // The array is sized from the row count and filled one slot per row; a null cursor
            // keeps the zero-length array.
            keys = new KeyInfo[cursor.getCount()];
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // key_type_system holds an index into TypeSystem.values(), so reordering that
                    // enum changes how stored rows map back, and an index past its end throws. The
                    // public key blob is converted to hex for KeyInfo.
                    KeyInfo item = new KeyInfo(
                            cursor.getString(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("user_id")),
                            cursor.getString(cursor.getColumnIndex("key_name")),
                            cursor.getString(cursor.getColumnIndex("date")),
                            cursor.getString(cursor.getColumnIndex("key_id_system")),
                            PayControl.TypeSystem.values()[cursor.getInt(cursor.getColumnIndex("key_type_system"))],
                            (cursor.getInt(cursor.getColumnIndex("key_fingerprint")) == 1),
                            cursor.getString(cursor.getColumnIndex("key_url_online")),
                            cursor.getString(cursor.getColumnIndex("key_url_is")),
                            cursor.getString(cursor.getColumnIndex("key_devicetoken")),
                            HexUtils.toHexString(cursor.getBlob(cursor.getColumnIndex("public_key")))
                    );
                    keys[counter++] = item;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return keys;
    }

    private Cursor queryKey(String id, boolean includePrivateKeyValues) {
        // Selects by _id with a limit of one row, and picks the column set according to whether
        // encrypted values are wanted.
        return helper.getReadableDatabase().query("keys", includePrivateKeyValues ? columns : publicColumns, "_id = ?", id == null ? null : new String[]{id}, null, null, null, " 1");
    }

    protected PCKey getKey(String id, boolean includePrivateKeyValues) {
        Cursor cursor = queryKey(id, includePrivateKeyValues);
        PCKey key = null;
        if (cursor != null && cursor.moveToFirst()) {

            // Dss rows become DssKey, and any other type becomes EcdsaKey.
            PayControl.TypeSystem type = PayControl.TypeSystem.values()[cursor.getInt(cursor.getColumnIndex("key_type_system"))];
            if (type == PayControl.TypeSystem.Dss)
                key = new DssKey();
            else
                key = new EcdsaKey();

            key.setType(type);

            // The key id comes from the argument, not from the row.
            key.setKeyId(id);
            key.setExpirationDate(cursor.getString(cursor.getColumnIndex("date")));
            key.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            key.setKeyName(cursor.getString(cursor.getColumnIndex("key_name")));
            key.setSystemId(cursor.getString(cursor.getColumnIndex("key_id_system")));
            key.setWithFingerPrint(cursor.getInt(cursor.getColumnIndex("key_fingerprint")) == 1);
            key.setFingerPrintSet(cursor.getInt(cursor.getColumnIndex("key_fingerprint_set")) == 1);
            key.setInteractionExternalURL(cursor.getString(cursor.getColumnIndex("key_url_is")));
            key.setOnlineConfirmURL(cursor.getString(cursor.getColumnIndex("key_url_online")));
            key.setEncrypting_algorithm(cursor.getString(cursor.getColumnIndex("encrypting_algorithm")));
            key.setRegisteredPushToken(cursor.getString(cursor.getColumnIndex("key_devicetoken")));
            key.setPublicKey(cursor.getBlob(cursor.getColumnIndex("public_key")));

            // Only the full column list contains key_value and private_key, so a cursor over the
            // public columns has no such column to read.
            if (includePrivateKeyValues) {
                key.setEncryptedKeyValue(cursor.getBlob(cursor.getColumnIndex("key_value")));
                key.setEncryptedPrivateKey(cursor.getBlob(cursor.getColumnIndex("private_key")));
            }
        }
        if (cursor != null)
            cursor.close();
        // Returns null when no row matches the id.
        return key;
    }

    protected void close() {
        if (helper != null)
            helper.close();
    }

    protected boolean isEmpty() {
        try {
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM keys", null);
            // A null cursor or a result with no rows counts as empty.
            if ((cursor == null) || (cursor.getCount() <= 0)) {
                if (cursor != null) cursor.close();
                return true;
            }
            else {
                cursor.close();
                return false;
            }
        } catch (Exception ex) {
            // A failed query is reported as not empty.
            return false;
        }
    }

    protected int deleteAll() {
        return helper.getWritableDatabase().delete("keys", null, null);
    }

    private class KeyDatabaseHelper extends SQLiteOpenHelper {

        protected KeyDatabaseHelper(Context context) {
            super(context, "key_information", null, 4);
        }

        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created.
            db.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, key_name TEXT, date TEXT,"
                    + " key_type_system INTEGER, key_id_system TEXT, key_fingerprint INTEGER, key_fingerprint_set INTEGER,"
                    + " key_url_online TEXT, key_url_is TEXT, encrypting_algorithm TEXT, key_devicetoken TEXT,"
                    + " key_value BLOB, public_key BLOB, private_key BLOB)");
        }

        /**
         * Does nothing, so an existing file from an older version keeps its keys table unchanged
         * when opened at version 4.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
