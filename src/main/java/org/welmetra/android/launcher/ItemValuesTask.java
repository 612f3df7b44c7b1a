/*
 * Writes a set of column values to the launcher rows that match a where clause, on the model's
 * worker thread; moveItem posts it with only the position columns.
 */
package org.welmetra.android.launcher;

import android.content.ContentValues;

class ItemValuesTask implements Runnable {

	private final ContentValues values;
    private final String where;
    
    ItemValuesTask(ContentValues values, String where) {
    	this.values = values;
    	this.where = where;
    }
    
	@Override
	public void run() {
		if(LauncherModel.database != null) {
			LauncherModel.database.update(values, where, null);
		}
	}

}
