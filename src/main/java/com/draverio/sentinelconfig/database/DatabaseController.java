/*
 * Stores server entries (mode, name, address) in a local SQLite table and offers add, delete,
 * update and list operations on it. The constructor opens a writable connection at once, which
 * makes the helper run onCreate or onUpgrade on first use. Each operation then goes through getDB,
 * which reopens the shared connection if it is null or closed. Rows are converted to and from
 * WiboxServerData, which supplies the ContentValues for writes and fills its own fields from a
 * cursor positioned on a row.
 */
package com.draverio.sentinelconfig.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draverio.sentinelconfig.dataModels.WiboxServerData;

import java.util.ArrayList;
import java.util.List;

/**
 * ***************************************************************************************************************
 * Class to establish the database connection and operations
 * ****************************************************************************************************************
 */
public class DatabaseController extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, which drops and
     * rebuilds the table.
     */
    private static final int VERSION = 4;
    private static final String DATABASE_NAME = "SentinelConfig";
    private SQLiteDatabase db;

    public DatabaseController(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so ids of deleted rows are not handed out again; the other
        // three columns are plain text with no constraints.
        String query = "CREATE TABLE " + SERVERTABLE + " (" +
                SERVER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SERVER_MODE + " TEXT, " +
                SERVER_NAME + " TEXT, " +
                SERVER_ADDRESS + " TEXT)";
        db.execSQL(query);
        // Seeds the new table with one default server row, so a fresh install lists one entry.
        initDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored servers are dropped rather than migrated; the rebuilt table holds only the seeded
        // default row.
        db.execSQL("DROP TABLE IF EXISTS " + SERVERTABLE);
        onCreate(db);
    }

    private void initDatabase(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(SERVER_ADDRESS, "server.example");
        values.put(SERVER_NAME, "lyra");
        values.put(SERVER_MODE, "http://");
        db.insert(SERVERTABLE, null, values);

    }

    /**
     * For the below enlisted tables, we will be having only this type of operations
     * 1) add value
     * 2) delete value
     * 3) update values
     * 4) get all values
     */

    //****************************** ADD *******************************

    public void addServer(WiboxServerData value) {
        SQLiteDatabase db = getDB();
        db.insert(SERVERTABLE, null, value.getContentValues());
    }


    //****************************** DELETE *******************************

    public void deleteServer(int id) {
        SQLiteDatabase db = getDB();
        // The id is bound as a string argument; if no row has that id, nothing is deleted.
        db.delete(SERVERTABLE, SERVER_ID + "=?", new String[]{String.valueOf(id)});
    }

    //****************************** UPDATE *******************************

    public void updateServer(WiboxServerData value) {
        SQLiteDatabase db = getDB();
        // Only the row whose id equals getServerID is changed; with no such row nothing is
        // written.
        db.update(SERVERTABLE, value.getContentValues(), SERVER_ID + "=?", new String[]{String.valueOf(value.getServerID())});
    }

    //****************************** GET ALL VALUES *******************************

    public List<WiboxServerData> getAllServers() {
        List<WiboxServerData> values = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " + SERVERTABLE;
            SQLiteDatabase db = getDB();
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                // moveToFirst is false for an empty table, so an empty list is returned.
                if (cursor.moveToFirst()) {
                    do {
                        WiboxServerData value = new WiboxServerData();
                        value.setValues(cursor);
                        values.add(value);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return values;
    }


    private final String SERVERTABLE = "serverTable";
    private final String SERVER_ID = "id";
    private final String SERVER_NAME = "name";
    private final String SERVER_ADDRESS = "address";
    private final String SERVER_MODE = "mode";

    private SQLiteDatabase getDB() {
        // Reuses the connection opened in the constructor and only asks the helper for a new one
        // when it was closed or never set.
        if (db != null) {
            if (!db.isOpen()) {
                db = this.getWritableDatabase();
            }
        } else {
            db = this.getWritableDatabase();
        }
        return db;
    }
}
