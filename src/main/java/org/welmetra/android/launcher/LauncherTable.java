/*
 * Wraps the launcher SQLite table. Each operation opens the database through LauncherDbHelper on
 * first use and then reuses the handle until close is called. If opening fails, the error is
 * printed, the call returns -1 or null, and the next call tries to open it again. After close, the
 * next operation reopens the database.
 */
package org.welmetra.android.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

final class LauncherTable {

	private SQLiteDatabase database;
	
	private final Context context;
	
	LauncherTable(Context context) {
		this.context = context;
	}
	
	/**
	 * A new helper is made on each open; getWritableDatabase runs the helper's onCreate the first
	 * time the file is created.
	 */
	private SQLiteDatabase openDatabase() {
		SQLiteOpenHelper helper = new LauncherDbHelper(context);
		SQLiteDatabase database = null;
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return database;
	}
	
	int update(ContentValues values, String whereClause, String[] whereArgs) {
		if(database == null) {
			database = openDatabase();
		}
		// Gives -1 when the database could not be opened, and otherwise the number of rows
		// updated.
		return database == null ? -1 : database.update(LauncherDbHelper.LAUNCHER, values, whereClause, whereArgs);
	}

	int delete(String whereClause, String[] whereArgs) {
		if(database == null) {
			database = openDatabase();
		}
		return database == null ? -1 : database.delete(LauncherDbHelper.LAUNCHER, whereClause, whereArgs);
	}
	
    long insert(ContentValues values) {
    	if(database == null) {
			database = openDatabase();
		}
    	// Gives the new row id, or -1 both when opening fails and when SQLite rejects the insert;
    	// addItem treats either case as a failure.
    	return database == null ? -1 : database.insert(LauncherDbHelper.LAUNCHER, null, values);
    }
    
    Cursor query(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
    	Cursor cursor = null;
    	if(database == null) {
			database = openDatabase();
		}
        if (database != null) {
            cursor = database.query(
            	LauncherDbHelper.LAUNCHER,
            	projection,
            	selection,
            	selectionArgs,
                null,
                null,
                sortOrder
            );
        }
        // Null when the database could not be opened; otherwise the caller owns the cursor and
        // must close it.
        return cursor;
    }
    
	void close() {
		if(database != null) {
			database.close();
			database = null;
		}
	}
}
