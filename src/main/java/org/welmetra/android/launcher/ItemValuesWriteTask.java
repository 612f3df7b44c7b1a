/*
 * Runs the same table update as ItemValuesTask; updateItem posts it with every value the item's
 * toContentValues produced, off the caller's thread.
 */
package org.welmetra.android.launcher;

import android.content.ContentValues;

class ItemValuesWriteTask implements Runnable {

	private final ContentValues values;
    private final String where;
    
    ItemValuesWriteTask(ContentValues values, String where) {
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
