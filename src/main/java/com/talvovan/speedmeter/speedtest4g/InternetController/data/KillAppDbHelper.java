/*
 * SQLite helper for the database named "Contact", version 1. The kill list is table Killapps with
 * one Package column, one row per blocked package. isKilled queries it, addKillApp inserts only
 * when absent, and removeKillApp deletes only when present. Each of these opens the writable
 * database first and stores it in the shared database field. onUpgrade drops the tables and
 * rebuilds them through onCreate, so stored rows are lost.
 */
package com.talvovan.speedmeter.speedtest4g.InternetController.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KillAppDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase database;

    String createVerifiedSql = "create table verified(id VARCHAR(20),Name varchar(20));";
    String createKillAppsSql = "create table Killapps (Package Text)";


    private static final String[] columns = {"id", "Name", "Date"};

    public KillAppDbHelper(Context context) {
        // Raising the version from 1 makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "Contact", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements share one try, so if the first throws, the second does not run and the
        // error is ignored.
        try {
            db.execSQL("create table verified(id VARCHAR(20),sms VARCHAR(20),Name varchar(20));");
            db.execSQL(createKillAppsSql);
        } catch (Exception e) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS verified");
        db.execSQL("DROP TABLE IF EXISTS datecheck");
        db.execSQL("DROP TABLE IF EXISTS Killapps");
        onCreate(db);
    }

    public void openWritableDatabase() {
        // The first call creates or upgrades the database through onCreate or onUpgrade.
        database = getWritableDatabase();
    }


    public boolean isKilled(String packageName) {
        openWritableDatabase();
        // The package is passed as a bound argument. Any matching row counts as killed, and the
        // cursor is closed in both branches.
        Cursor cursor = database.rawQuery("select * from Killapps where Package=?", new String[]{String.valueOf(packageName)});
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    public void addKillApp(String packageName) {
        openWritableDatabase();
        // isKilled reopens the database and replaces the database field before the insert uses it.
        if (!isKilled(packageName)) {
            ContentValues values = new ContentValues();
            values.put("Package", packageName);
            database.insert("Killapps", null, values);
            // The database is closed only after a write. Later calls reopen it through
            // openWritableDatabase.
            database.close();
        }
    }

    public void removeKillApp(String packageName) {
        openWritableDatabase();
        if (isKilled(packageName)) {
            // Deletes every row for this package, so duplicates would go too.
            database.delete("Killapps", "Package=?", new String[]{String.valueOf(packageName)});
            database.close();
        }

    }

}
