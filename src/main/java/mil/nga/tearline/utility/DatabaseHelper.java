package mil.nga.tearline.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Singleton SQLite store for articleTable (key myID) and categoryTable (key termId). JSON columns
 * hold the bytes of JSON text, or "" when absent.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tearline.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, so a new Application gets its own
        // helper; holding the application context keeps the singleton from pinning an activity.
        if (instance == null || instance.context != app) instance = new DatabaseHelper(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE articleTable (myID INTEGER PRIMARY KEY, type TEXT, articleUrl TEXT, "
                + "status TEXT, title TEXT, post_content TEXT, dateModified TEXT, comment_count INTEGER, "
                + "numRevisions INTEGER, comments BLOB, custom_fields BLOB, revisions BLOB, authors BLOB, "
                + "reviewers BLOB, categories BLOB, latest_revision BLOB, graphs BLOB, lastRead TEXT)");
        db.execSQL("CREATE TABLE categoryTable (termId INTEGER PRIMARY KEY, name TEXT, visible INTEGER, "
                + "json BLOB, orderId INTEGER, imageUrl TEXT, articleCount INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty; stored articles and
        // categories must be fetched again.
        db.execSQL("DROP TABLE IF EXISTS articleTable");
        db.execSQL("DROP TABLE IF EXISTS categoryTable");
        onCreate(db);
    }

    /**
     * Inserts the row, replacing any row with the same key.
     */
    public void replaceTransaction(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // SQLite REPLACE deletes the row with the same primary key and inserts the new one, so
            // columns absent from values end up null rather than keeping their old contents.
            db.replace(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the row with the given key; inserts nothing when there is none.
     */
    public void updateTransaction(String table, String key, int id, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Zero matching rows is not an error; the transaction still commits.
            db.update(table, values, key + " = ?", args(id));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The column as text (blobs decoded), or "" when the row or value is missing.
     */
    public String getStringValue(String table, String key, int id, String column) {
        try (Cursor c = getReadableDatabase().query(table, new String[]{column}, key + " = ?", args(id),
                null, null, null)) {
            // A missing row and an SQL NULL both read as "", which callers treat as absent.
            if (!c.moveToFirst() || c.isNull(0)) return "";
            // Blob bytes are decoded with the platform default charset, UTF-8 on Android; the JSON
            // columns are stored this way.
            return c.getType(0) == Cursor.FIELD_TYPE_BLOB ? new String(c.getBlob(0)) : c.getString(0);
        }
    }

    /**
     * The column as int, or 0 when the row or value is missing.
     */
    public int getIntValue(String table, String key, int id, String column) {
        String value = getStringValue(table, key, id, column);
        // Non-numeric text throws NumberFormatException; "12" gives 12.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /**
     * The JSON array stored in the column, or null when it is missing or "".
     */
    public JsonArray getJsonArray(String table, String key, int id, String column) {
        String value = getStringValue(table, key, id, column);
        // Malformed JSON throws from parseString, and valid JSON that is not an array throws
        // IllegalStateException.
        return value.isEmpty() ? null : JsonParser.parseString(value).getAsJsonArray();
    }

    /**
     * The JSON object stored in the column, or null when it is missing or "".
     */
    public JsonObject getJsonObject(String table, String key, int id, String column) {
        String value = getStringValue(table, key, id, column);
        // Valid JSON that is not an object throws IllegalStateException.
        return value.isEmpty() ? null : JsonParser.parseString(value).getAsJsonObject();
    }

    public long getNumberOfRows(String table) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    /**
     * Every value of the key column, as strings.
     */
    public ArrayList<String> getValues(String table, String key) {
        ArrayList<String> values = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(table, new String[]{key}, null, null, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    public void setValueLastRead(String table, String key, int id, String lastRead) {
        ContentValues values = new ContentValues();
        values.put("lastRead", lastRead);
        // Unlike updateTransaction this runs without an explicit transaction; a missing row stays
        // missing.
        getWritableDatabase().update(table, values, key + " = ?", args(id));
    }

    public Boolean hasValue(String table, String key, int id) {
        // Counts matching rows, so the boxed result is never null.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, key + " = ?", args(id)) > 0;
    }

    public void emptyTable(String table) {
        // Removes every row but keeps the table and its schema.
        getWritableDatabase().delete(table, null, null);
    }

    public void deleteId(String table, String key, int id) {
        getWritableDatabase().delete(table, key + " = ?", args(id));
    }

    /**
     * The id is bound as text; the INTEGER affinity of the key column still makes "101" match 101.
     */
    private static String[] args(int id) {
        return new String[]{String.valueOf(id)};
    }
}
