/*
 * Creates and opens the search history SQLite database, which holds one history table of keywords
 * with timestamps.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SearchHistoryDbHelper extends SQLiteOpenHelper {
    static final String _ID = "_id";
    static final String _KEYWORD = "_keyword";
    static final String _TIMESTAMP = "_timestamp";
    static final String TABLE = "history";

    SearchHistoryDbHelper(Context context) {
        super(context, "market.search.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuilder buffer = new StringBuilder(152);

        // Builds CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, _keyword TEXT,
        // _timestamp INTEGER); which runs only when the database file is first created.
        buffer.append("CREATE TABLE ").append(TABLE).append(" (");
        buffer.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append(_KEYWORD).append(" TEXT, ");
        buffer.append(_TIMESTAMP).append(" INTEGER);");

        db.execSQL(buffer.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
