package org.welmetra.android.launcher;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * History view binder
 *
 **************************************/
class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {
	final HistoryActivity activity;
	private SimpleDateFormat dateFormat;

	/**
	 * Constructor
	 * @param activity activity
	 */
	HistoryViewBinder(HistoryActivity activity) {
		this.activity = activity;
		// One formatter per binder. The date is shown in the device's time zone.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Sets the value for the specified view using the specified cursor. 
	 * @param view the view
	 * @param cursor the cursor
	 * @param columnIndex the index of the column containing data for the view
	 * @return true if the view's value was set, false otherwise
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.icon: {
			final String photoId =  cursor.getString(columnIndex);
			if (photoId == null) {
				// Returning true skips the adapter's default binding, so the view keeps whatever
				// it already showed.
				return true;
			}
			// Expects "package/class". A value without a slash leaves the row untouched.
			final String[] pathes = photoId.split("/");
			if (pathes == null || pathes.length < 2) {
				return true;
			}
			final AppInfo appInfo = activity.historyProvider.findAppByPackage(pathes[0], pathes[1]);
			((View)view.getParent()).setTag(appInfo);
			if (appInfo == null) {
				return true;
			}
			((ImageView)view).setImageDrawable(new BitmapIconDrawable(appInfo.icon));
			return true;
		}
		case R.id.provider:
			// Reads column 1 whatever columnIndex is.
			final String authority = cursor.getString(1);
			if (authority == null) {
				return true;
			}

			final String[] pathes = authority.split("/");
			if (pathes == null || pathes.length < 2) {
				return true;
			}
			final AppInfo appInfo = activity.historyProvider.findAppByPackage(pathes[0], pathes[1]);
			if (appInfo == null) {
				return true;
			}
			((TextView)view).setText(appInfo.groupTitle);
			return true;
		case R.id.timestamp:
			// The value is milliseconds since the epoch.
			final long timestamp =  cursor.getLong(columnIndex);
			((TextView)view).setText(dateFormat.format(new Date(timestamp)));
			return true;
		}
		// Views not listed here fall back to the adapter's default binding.
		return false;
	}
}
