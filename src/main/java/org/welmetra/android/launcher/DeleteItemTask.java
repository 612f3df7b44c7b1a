/*
 * Deletes the launcher rows that match a prebuilt where clause on the model's worker thread, and
 * does nothing while no table is set.
 */
package org.welmetra.android.launcher;

class DeleteItemTask implements Runnable {

	private final String selection;
	
	DeleteItemTask(String selection) {
		this.selection = selection;
	}

	@Override
	public void run() {
		if(LauncherModel.database != null) {
			LauncherModel.database.delete(selection, null);
		}
	}

}
