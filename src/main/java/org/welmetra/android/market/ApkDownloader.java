/*
 * Keeps the last started download task so cancel can stop it; each download call replaces that
 * task with a new one and ignores any failure to start it.
 */
package org.welmetra.android.market;

import android.content.Context;

final class ApkDownloader {

	private ApkDownloadTask task;
	
	void cancel() {
		if (task != null)
			task.cancel(true);
	}
	
	void download(Context context, AppItem app) {
		try {
			task = new ApkDownloadTask(this, context, app);
			task.execute();
		} catch (Exception the) {
		}
	}
	

}
