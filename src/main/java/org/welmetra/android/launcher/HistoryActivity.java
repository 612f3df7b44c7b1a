/*
 * Lists the launch history of the current robot in a tab page, and reloads it when the page
 * resumes or the current robot changes. refreshCursor keys the history query on the robot's label.
 * A new adapter and cursor are built only when that label differs from the last one loaded;
 * otherwise the existing cursor is requeried. Clicking a row asks the run receiver to launch the
 * row's app, and the parent's connect dialog is shown when that fails. The robot listener is
 * registered in onCreate and removed in onDestroy.
 */
package org.welmetra.android.launcher;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.activity.TabPageActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.RobotChangeListener;
import org.welmetra.android.robot.RobotEntry;
import org.welmetra.android.robot.RobotManager;

public final class HistoryActivity extends TabPageActivity implements RobotChangeListener {
    private RobotManager robotManager;
    LauncherModel historyProvider;
    private RunActionReceiver historyStore;
    /**
     * Label of the robot whose history the current adapter shows; it changes only after a query
     * returns a cursor.
     */
    private String lastProvider;

    private void refreshCursor() {
        Cursor cursor = null;
        // The existing cursor is taken from the adapter, so the first call, with no adapter yet,
        // has none to stop or requery.
        Object object = getListAdapter();
        if (object instanceof SimpleCursorAdapter) {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) object;
            cursor = adapter.getCursor();
        }

        // With no current robot or a null label, the list is left as it is.
        RobotEntry currentRobot = this.robotManager.getCurrentRobot();
        if (currentRobot != null) {
            String dbName = currentRobot.getLabel();
            if (dbName != null) {
                // Switching from label A to label B stops managing A's cursor and queries B; if
                // that query returns null, A's adapter stays on screen and lastProvider remains A,
                // so the next refresh queries B again.
                if (!dbName.equals(this.lastProvider)) {
                    if (cursor != null) {
                        stopManagingCursor(cursor);
                    }
                    Cursor histories = LauncherDatabase.query(dbName);
                    if (histories != null) {
                        startManagingCursor(histories);
                        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                                this, R.layout.history_item, histories, LaunchHistory.COLUMNS_WITHOUT_ID,
                                new int[]{R.id.icon, R.id.title, R.id.provider, R.id.timestamp});
                        adapter.setViewBinder(new HistoryViewBinder(this));
                        setListAdapter(adapter);
                        lastProvider = dbName;
                    }
                } else if (cursor != null) {
                    // The same robot is still current, so the existing cursor is refreshed in
                    // place.
                    cursor.requery();
                }
            }
        }
    }

    @Override
    public void onCurrentRobotChanged(RobotEntry entry) {
        refreshCursor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_page);

        SmartApplication application = (SmartApplication) getApplication();
        robotManager = application.getRobotRequestReceiver();
        historyProvider = application.getPackageReceiver();
        historyStore = application.getRunReceiver();

        robotManager.addRobotChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        robotManager.removeRobotChangeListener(this);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The row view's tag is expected to hold the AppInfo to launch.
        AppInfo info = (AppInfo) view.getTag();
        if (historyStore != null) {
            // A false result from the launch brings up the parent activity's connect dialog.
            if (!historyStore.launchFromActivity(this, info)) {
                ((MainActivity) getParent()).showConnectDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MainActivity) getParent()).setTitle(R.string.history_title);
        refreshCursor();
    }
}
