/*
 * Keeps rows in one SQLite table whose columns come from a schema of example values. Callers add
 * rows and get back their oid, read them back in oid order through a Scanner, and delete them by
 * that oid. Database failures never reach the caller: each one is reported to the ErrorListener
 * with the method's name, and a neutral value is returned.
 */
package com.microsoft.azure.engagement.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Rows kept in one SQLite table, keyed by an autoincrement "oid"; each failure is told to the
 * error listener.
 */
public class EngagementStorage {
    /**
     * Told which operation failed: "put", "delete", "isEmpty", "clear", "close" or "scan".
     */
    public interface ErrorListener {
        void onError(String method, RuntimeException e);
    }

    private final String table;
    private final ErrorListener errorListener;
    private final SQLiteOpenHelper helper;

    /**
     * @param schema one column per key, typed by its value
     */
    public EngagementStorage(Context context, String dbName, int version, final String table,
                             ContentValues schema, ErrorListener errorListener) {
        this.table = table;
        this.errorListener = errorListener;
        // Column types follow the schema values: a String gives TEXT, a Float or Double gives
        // REAL, a byte[] gives BLOB, and anything else, null included, gives INTEGER. Example:
        // table "spool" with schema {data: "x"} gives CREATE TABLE spool (oid INTEGER PRIMARY KEY
        // AUTOINCREMENT, data TEXT).
        final StringBuilder create = new StringBuilder("CREATE TABLE ").append(table)
                .append(" (oid INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : schema.keySet()) {
            Object value = schema.get(column);
            String type = value instanceof String ? "TEXT"
                    : value instanceof Float || value instanceof Double ? "REAL"
                    : value instanceof byte[] ? "BLOB" : "INTEGER";
            create.append(", ").append(column).append(' ').append(type);
        }
        create.append(')');
        helper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(create.toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any upward version change loses every stored row, since the table is rebuilt
                // empty.
                db.execSQL("DROP TABLE IF EXISTS " + table);
                onCreate(db);
            }
        };
    }

    /**
     * @return the new row's oid, -1 on failure
     */
    public long put(ContentValues values) {
        try {
            return helper.getWritableDatabase().insert(table, null, values);
        } catch (RuntimeException e) {
            errorListener.onError("put", e);
            return -1;
        }
    }

    public void delete(long oid) {
        try {
            helper.getWritableDatabase().delete(table, "oid = ?", new String[]{String.valueOf(oid)});
        } catch (RuntimeException e) {
            errorListener.onError("delete", e);
        }
    }

    public boolean isEmpty() {
        try {
            // A failure answers true, so a caller treats an unreadable table as having nothing to
            // read.
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table) == 0;
        } catch (RuntimeException e) {
            errorListener.onError("isEmpty", e);
            return true;
        }
    }

    public void clear() {
        try {
            helper.getWritableDatabase().delete(table, null, null);
        } catch (RuntimeException e) {
            errorListener.onError("clear", e);
        }
    }

    public void close() {
        try {
            helper.close();
        } catch (RuntimeException e) {
            errorListener.onError("close", e);
        }
    }

    public Scanner getScanner() {
        return new Scanner();
    }

    /**
     * Every row in oid order; close it after use.
     */
    public class Scanner implements Iterable<ContentValues> {
        private Cursor cursor;

        @Override
        public Iterator<ContentValues> iterator() {
            try {
                // Each call to iterator closes the scanner's previous cursor and queries afresh.
                // Iterators share the scanner's one cursor field, so an older iterator follows the
                // newest cursor.
                close();
                cursor = helper.getReadableDatabase().query(table, null, null, null, null, null, "oid");
            } catch (RuntimeException e) {
                errorListener.onError("scan", e);
            }
            return new Iterator<ContentValues>() {
                @Override
                public boolean hasNext() {
                    // The cursor starts before the first row, at position -1. With 2 rows, hasNext
                    // holds at -1 and 0 and fails at 1. A failed query or a closed scanner leaves
                    // nothing to iterate.
                    return cursor != null && !cursor.isClosed() && cursor.getPosition() < cursor.getCount() - 1;
                }

                @Override
                public ContentValues next() {
                    if (!hasNext() || !cursor.moveToNext()) {
                        throw new NoSuchElementException();
                    }
                    ContentValues row = new ContentValues();
                    // The copy includes the oid column, which a caller can pass to delete.
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    return row;
                }
            };
        }

        public void close() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }
}
