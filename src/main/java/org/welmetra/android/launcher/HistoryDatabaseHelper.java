/*
 * Opens history.db at schema version 1 and, on first creation, builds its one history table: an
 * autoincrement _id, text columns for controller, component, title and provider, and an integer
 * timestamp.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HistoryDatabaseHelper extends SQLiteOpenHelper
{

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StringBuilder sql = new StringBuilder(152);
		sql.append("CREATE TABLE ").append("history").append(" (").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("_controller").append(" TEXT, ").append("_component").append(" TEXT, ").append("_title").append(" TEXT, ").append("_provider").append(" TEXT, ").append("_timestamp").append(" INTEGER);");
		db.execSQL(sql.toString());
	}

	/**
	 * Does nothing, so an existing database keeps the table as first created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
	{
	}

	HistoryDatabaseHelper(Context context)
	{
		super(context, "history.db", null, 1);
	}
}
