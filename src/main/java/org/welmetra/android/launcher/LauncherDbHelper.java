package org.welmetra.android.launcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the single launcher table in launcher.db.
 */
class LauncherDbHelper extends SQLiteOpenHelper {

	private static final String LAUNCHER_DB = "launcher.db";
	/**
     * Column names of the launcher table.
     */
    static final class Launcher {
        /**
         * ID of the item (primary key).
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _ID = "_id";
        /**
         * The controller of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String _CONTROLLER = "_controller";
        /**
         * The type of the item.
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _ITEM_TYPE = "_itemType";
        /**
         * The id of the container that holds the item.
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _CONTAINER = "_container";
        /**
         * The screen where this item is displayed.
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _SCREEN = "_screen";
        /**
         * X coordinate of the cell
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _CELL_X = "_cellX";
        /**
         * Y coordinate of the cell
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _CELL_Y = "_cellY";
        /**
         * The item title
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String _TITLE = "_title";
        /**
         * The lock flag
         * <P>
         * Type: INTEGER
         * </P>
         */
        static final String _LOCK = "_lock";
        /**
         * The lock password
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String _PASSWORD = "_password";
        /**
         * The intent of the item
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String _INTENT = "_intent";
        /**
         * The group info of the item
         * <P>
         * Type: TEXT
         * </P>
         */
        static final String _GROUP = "_group";
    }
    
    /**
     * Table name used by every call in LauncherTable.
     */
    static final String LAUNCHER = "launcher";
	
	LauncherDbHelper(Context context) {
		// Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which leaves the
		// table as it is.
		super(context, LAUNCHER_DB, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// 152 is only the starting capacity; the builder grows if the statement is longer.
		StringBuilder launcherSQL = new StringBuilder(152);
		launcherSQL.append("CREATE TABLE ").append(LAUNCHER);
		// AUTOINCREMENT keeps SQLite from reusing the id of a deleted row for a new item.
		launcherSQL.append(" (").append(Launcher._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		launcherSQL.append(Launcher._CONTROLLER).append(" TEXT, ");
		launcherSQL.append(Launcher._ITEM_TYPE).append(" INTEGER, ");
		launcherSQL.append(Launcher._CONTAINER).append(" INTEGER, ");
		launcherSQL.append(Launcher._SCREEN).append(" INTEGER, ");
		launcherSQL.append(Launcher._CELL_X).append(" INTEGER, ");
		launcherSQL.append(Launcher._CELL_Y).append(" INTEGER, ");
		launcherSQL.append(Launcher._TITLE).append(" TEXT, ");
		launcherSQL.append(Launcher._LOCK).append(" INTEGER, ");
		launcherSQL.append(Launcher._PASSWORD).append(" TEXT, ");
		launcherSQL.append(Launcher._INTENT).append(" TEXT, ");
		launcherSQL.append(Launcher._GROUP).append(" TEXT);");

		// Runs only when launcher.db does not exist yet.
		db.execSQL(launcherSQL.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
