/*
 * Keeps a per-controller list of launched components in a SQLite "history" table and reads it back
 * newest first. Each row keys an app by a "package/class" string built from a ComponentName,
 * stored with its controller, a title, a provider and a millisecond timestamp. Every method opens
 * the database lazily through openDatabase and keeps it in the shared database field until close;
 * when it can't be opened they return null or false. upsertEntry refreshes an existing row or
 * inserts one, and after an insert calls trimHistory to keep the controller's list bounded.
 */
package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class LaunchHistory {

    /**
     * Projection for queryHistory; unlike COLUMNS_WITHOUT_ID it includes _id, and it has no
     * _controller column because the query already filters on it.
     */
    private static final String[] HISTORY_COLUMNS = { "_id", "_component", "_title", "_provider",
            "_timestamp" };
    static final String[] COLUMNS_WITHOUT_ID = { "_component", "_title", "_provider", "_timestamp" };

    private final Context context;
    /**
     * Opened on first use and shared by every method; it stays null after a failed open, so the
     * next call tries again.
     */
    private SQLiteDatabase database;

    public LaunchHistory(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper on each call and turns a SQLiteException into null, so callers test for
     * null instead of catching.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteOpenHelper helper = new HistoryDatabaseHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            db = null;
        }
        return db;
    }

    /**
     * Returns the controller's rows ordered newest first by _timestamp, or null when controller is
     * null or the database can't be opened; the caller owns the cursor and must close it.
     */
    Cursor queryHistory(String controller) {
        Cursor cursor;
        if (database == null) {
            database = openDatabase();
        }
        if (database == null || controller == null) {
            cursor = null;
        } else {
            String selection = "_controller=?";
            String order = "_timestamp DESC";
            cursor = database.query("history", HISTORY_COLUMNS, selection, new String[] { controller }, null, null,
                    order);
        }
        return cursor;
    }

    public void close() {
        if (database != null) {
            database.close();
            // Clearing the field makes a later call reopen the database instead of using a closed
            // handle.
            database = null;
        }
    }

    /**
     * The where clause has no _controller term, so rows for this component go under every
     * controller; returns true only if at least one row was deleted. For example package
     * "com.example" and class "com.example.Main" match rows keyed "com.example/com.example.Main".
     */
    boolean removeComponent(ComponentName name) {
        boolean removed;
        if (name == null) {
            removed = false;
        } else {
            String packageName = name.getPackageName();
            String className = name.getClassName();
            if (packageName == null || className == null) {
                removed = false;
            } else {
                String component = packageName + "/" + className;
                if (database == null) {
                    database = openDatabase();
                }
                if (database == null) {
                    removed = false;
                } else {
                    String where = "_component=?";
                    removed = database.delete("history", where, new String[] { component }) > 0;
                }
            }
        }
        return removed;
    }

    /**
     * Same delete as removeComponent, but the caller passes the stored "package/class" key
     * directly.
     */
    boolean removeComponentKey(String key) {
        boolean removed;
        if (key == null) {
            removed = false;
        } else {
            if (database == null) {
                database = openDatabase();
            }
            if (database == null) {
                removed = false;
            } else {
                String where = "_component=?";
                removed = database.delete("history", where, new String[] { key }) > 0;
            }
        }
        return removed;
    }

    /**
     * Rewrites title and provider on the component's rows for all controllers, storing null for a
     * null argument; _timestamp is left alone, so the newest-first order is unchanged.
     */
    boolean updateComponentInfo(ComponentName name, CharSequence title, CharSequence provider) {
        boolean updated;
        if (name == null) {
            updated = false;
        } else {
            String packageName = name.getPackageName();
            String className = name.getClassName();
            if (packageName == null || className == null) {
                updated = false;
            } else {
                String component = packageName + "/" + className;
                if (database == null) {
                    database = openDatabase();
                }
                if (database == null) {
                    updated = false;
                } else {
                    ContentValues values = new ContentValues();
                    String titleValue = title == null ? null : title.toString();
                    values.put("_title", titleValue);
                    String providerValue = provider == null ? null : provider.toString();
                    values.put("_provider", providerValue);
                    String where = "_component=?";
                    int rows = database.update("history", values, where, new String[] { component });
                    updated = rows > 0;
                }
            }
        }
        return updated;
    }

    /**
     * Tries an update of the (controller, component) row first, which also gives it a fresh
     * timestamp and moves it to the top; only if no row matched does it insert. Trimming follows
     * only an insert, since an update never adds a row. Returns true if a row was updated or the
     * insert returned a row id.
     */
    boolean upsertEntry(String controller, ComponentName name, CharSequence title, CharSequence provider) {
        boolean result = false;
        if (controller == null || name == null) {
            return false;
        }
        String packageName = name.getPackageName();
        String className = name.getClassName();
        if (packageName == null || className == null) {
            return false;
        }
        String component = packageName + "/" + className;
        if (database == null) {
            database = openDatabase();
        }
        if (database == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("_controller", controller);
        values.put("_component", component);
        String titleValue = title == null ? null : title.toString();
        values.put("_title", titleValue);
        String providerValue = provider == null ? null : provider.toString();
        values.put("_provider", providerValue);
        values.put("_timestamp", System.currentTimeMillis());
        String where = "_controller=? and _component=?";
        int updated = database.update("history", values, where, new String[] { controller, component });
        if (updated > 0) {
            result = true;
        } else {
            long inserted = database.insert("history", null, values);
            result = inserted >= 0;
            trimHistory(controller);
        }
        return result;
    }

    // Keeps only the 100 most recent entries of the given controller.
    void trimHistory(String controller) {
        if (database == null) {
            database = openDatabase();
        }
        if (database != null) {
            String idColumn = "_id";
            String table = "history";
            String controllerCol = "_controller";
            String order = "_timestamp DESC";
            String query = "SELECT " + idColumn + " FROM " + table
                    + " WHERE " + controllerCol + "=?"
                    + " ORDER BY " + order + " LIMIT 100";
            // Both placeholders are bound to the controller; rows of that controller whose _id is
            // not among its 100 newest are deleted, so with 101 rows only the oldest goes.
            String where = controllerCol + "=? AND " + idColumn + " NOT IN (SELECT " + idColumn + " FROM (" + query + ") AS x)";
            database.delete("history", where, new String[] { String.valueOf(controller), String.valueOf(controller) });
        }
    }
}
