/*
 * Keeps a small SQLite database with a single login table, opened through SQLiteOpenHelper, which
 * calls onCreate on first use and onUpgrade when DATABASE_VERSION rises. getRowCount counts the
 * table's rows and resetTables deletes them all; each opens and closes its own connection.
 */
package es.privotix.david.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store of the logged-in user: a row in the login table means someone is logged in.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "cardtute_login";
    private static final String TABLE_LOGIN = "login";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, login TEXT, alias TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with its rows before recreating it, so stored logins don't
        // survive a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        onCreate(db);
    }

    public int getRowCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the id column is read because just the count matters; zero means the table is
        // empty.
        Cursor cursor = db.rawQuery("SELECT id FROM " + TABLE_LOGIN, null);
        int rowCount = cursor.getCount();
        cursor.close();
        db.close();
        return rowCount;
    }

    public void resetTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }
}
