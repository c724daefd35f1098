/*
 * Stores chat messages in one SQLite database file, giving each conversation its own table. The
 * caller names the table, and createTable makes it with the columns _id, me, text and date. Each
 * data method takes the table name as an argument and opens the database itself. Each one also
 * catches its own exceptions, so a failure shows up as a null record, a zero count, false or an
 * empty list rather than a thrown error. createTable sets the tableName field, and only onUpgrade
 * reads it, to drop that table when the version changes.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Database in where are stored the messages of chat with someone
 */

public class ChatStorage extends SQLiteOpenHelper {

    /**
     * Starts as "chat" and is replaced by the name passed to the latest successful CREATE in
     * createTable; it lives only in this instance.
     */
    private String tableName = "chat";

    public ChatStorage(Context context) {
        // Version 1 of the database file; raising this number makes the helper call onUpgrade the
        // next time the database is opened.
        super(context, "cryptochat_database.db", null, 1);
    }

    /**
     * No tables are created up front; chat tables appear only through createTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public void saveMessage(String thisTable, EncryptionRecord record){
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String countQuery = "SELECT  * FROM " + thisTable;
            Cursor cursor = database.rawQuery(countQuery, null);
            cursor.close();
            ContentValues values = new ContentValues();
            // The sender flag is stored as the text "true" or "false", which getMessage turns back
            // into a boolean with Boolean.parseBoolean.
            values.put("me", String.valueOf(record.isFromMe()));
            values.put("text", record.getText());
            values.put("date", record.getDate());
            // SQLite assigns _id here, because createTable declares it as INTEGER PRIMARY KEY.
            database.insert(thisTable, null, values);
            database.close();
        }
        catch(Exception e){
        }
    }

    public EncryptionRecord getMessage(String thisTable, long messageID){
        EncryptionRecord message = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The column order fixes the indices read below: 1 is me, 2 is text and 3 is date.
            Cursor cursor = db.query(thisTable, new String[] { "_id", "me", "text", "date" }, "_id=?", new String[] { String.valueOf(messageID) }, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
            // If no row has this _id, the cursor is empty and reading it throws; the catch logs
            // the error and the method returns null.
            message = new EncryptionRecord(Boolean.parseBoolean(cursor.getString(1)), cursor.getString(2), cursor.getString(3));
            cursor.close();
            db.close();
        }
        catch(Exception e){
            Log.v("MyDatabase", "Exception");
        }
        return message;
    }

    public void deleteMessage(String thisTable, long messageID){
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.delete(thisTable, "_id = ?", new String[] {String.valueOf(messageID)});
            database.close();
        }
        catch(Exception e){
        }
    }

    public int updateMessage(String thisTable, EncryptionRecord record, long messageID){
        int messageEffected = 0;
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("me", String.valueOf(record.isFromMe()));
            values.put("text", String.valueOf(record.getText()));
            values.put("date", String.valueOf(record.getDate()));
            // Returns the number of rows changed: 1 when the _id exists, and 0 when it does not or
            // when an exception occurred.
            messageEffected = database.update(thisTable, values, "_id = ?", new String[] { String.valueOf(messageID) });
        }
        catch(Exception e){
            Log.v("MyDatabase", "Exception");
        }
        return messageEffected;
    }

    public int countMessages(String thisTable){
        Cursor cursor = null;
        try {
            // Counts by fetching every row and taking the cursor's row count; a missing table
            // leaves the cursor null, so the result is 0.
            String countQuery = "SELECT  * FROM " + thisTable;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
        }
        catch(Exception e){
        }
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return  count;
    }

    public boolean createTable(String tableName){
        int tablesOld = 0;
        int tablesNew = 0;
        try {
            // The table count is compared before and after, so true means exactly one more user
            // table now exists. If the table already exists, CREATE TABLE throws, tablesNew stays
            // 0 and the result is false.
            tablesOld = countTables();
            SQLiteDatabase database = this.getWritableDatabase();
            // The table name is joined straight into the SQL, so it must be a valid SQLite
            // identifier.
            String creatingTableCommand = ("CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY,me TEXT,text TEXT,date TEXT)");
            database.execSQL(creatingTableCommand);
            this.tableName = tableName;
            database.close();
            tablesNew = countTables();
        }
        catch(Exception e){
        }
        return tablesNew > tablesOld;
    }

    public void dropTables(ArrayList<String> tableList){
        if (tableList == null)
            return;
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // DROP TABLE IF EXISTS lets the list name tables that are already gone without
            // breaking off the loop.
            for(String thisTable : tableList){
                database.execSQL("DROP TABLE IF EXISTS " + thisTable);
            }
            database.close();
        }
        catch(Exception e){
        }
    }

    public ArrayList<String> listTables(){
        ArrayList<String> tableList = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' COLLATE NOCASE", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Skips Android's android_metadata table and any empty name, so only chat
                    // tables are returned.
                    if ((cursor.getString(0)).contentEquals("android_metadata") || (cursor.getString(0)).isEmpty()) {
                        cursor.moveToNext();
                        continue;
                    }
                    tableList.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
        }
        catch(Exception e){
        }
        return tableList;
    }

    /**
     * Applies the same name filter as listTables, but counts the tables instead of collecting
     * them; a failure part way returns the count reached so far.
     */
    public int countTables(){
        ArrayList<String> tableList;
        int count = 0;
        try {
            tableList = new ArrayList<>();
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if ((cursor.getString(0)).contentEquals("android_metadata") || (cursor.getString(0)).isEmpty()) {
                        cursor.moveToNext();
                        continue;
                    }
                    count++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
        }
        catch(Exception e){
        }
        return count;
    }
}
