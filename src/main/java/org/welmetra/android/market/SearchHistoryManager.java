/*
 * Keeps the keyword search history in SQLite behind one shared instance, which opens the database
 * on first use. loadHistory fills an adapter once with the newest keywords and trims older rows.
 * saveKeyword records a keyword or refreshes its time. close drops both the database and the
 * loaded flag, so the next call reopens and reloads.
 */
package org.welmetra.android.market;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.ArrayAdapter;

final class SearchHistoryManager {
    private static final SearchHistoryManager instance = new SearchHistoryManager();

    private SQLiteDatabase database;
    private boolean loaded;

    private static final String[] columns = new String[] {
        SearchHistoryDbHelper._ID,
        SearchHistoryDbHelper._KEYWORD,
        SearchHistoryDbHelper._TIMESTAMP
    };

    private SearchHistoryManager() {
    }

    /**
     * Returns null when the database cannot be opened; callers then give up without touching the
     * adapter or the table.
     */
    private SQLiteDatabase openDatabase(Context context) {
        final Context appContext = context.getApplicationContext();
        final SearchHistoryDbHelper dbHelper = new SearchHistoryDbHelper(appContext);

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
        } catch (final SQLiteException e) {
        }

        return db;
    }

    static SearchHistoryManager getInstance() {
        return instance;
    }

    void loadHistory(Context context, ArrayAdapter adapter) {
        // After a successful load, further calls do nothing until close; a failed open leaves
        // loaded false, so a later call tries again.
        if (loaded)
            return;

        if (database == null) {
            database = openDatabase(context);
        }

        if (database == null)
            return;

        Cursor cursor = null;

        try {
            cursor = database.query(SearchHistoryDbHelper.TABLE, columns, null, null, null, null, "_timestamp DESC");

            if (cursor == null) return;

            // The adapter is cleared only after a cursor came back, so the old suggestions stay
            // when none did.
            adapter.clear();

            int index = 0;

            // Keep the 100 newest keywords and delete the rest
            while (index < 100 && cursor.moveToNext()) {
                index++;
                adapter.add(cursor.getString(1));
            }

            // The cursor now sits past the 100 kept rows, so each remaining, older row is deleted
            // by its id; with 130 rows, the 30 oldest go.
            while (cursor.moveToNext()) {
                database.delete(SearchHistoryDbHelper.TABLE, "_id=" + cursor.getString(0), null);
            }

            loaded = true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    boolean saveKeyword(Context context, String keyword) {
        if (keyword == null || keyword.length() <= 0)
            return false;

        if (database == null) {
            database = openDatabase(context);
        }

        if (database == null)
            return false;

        final ContentValues values = new ContentValues();
        values.put(SearchHistoryDbHelper._KEYWORD, keyword);
        values.put(SearchHistoryDbHelper._TIMESTAMP, Long.valueOf(System.currentTimeMillis()));

        final String where = "_keyword=?";

        // The row for the same keyword gets the new time. A row is inserted only when none
        // matched, so saving a keyword twice keeps one row.
        int result = database.update(SearchHistoryDbHelper.TABLE, values, where, new String[] { keyword });

        if (result <= 0) {
            if (database.insert(SearchHistoryDbHelper.TABLE, null, values) < 0L)
                return false;
        }

        return true;
    }

    public void close() {
        loaded = false;

        if (database != null) {
            database.close();
            database = null;
        }
    }
}
