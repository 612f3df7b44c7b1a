/*
 * Exercises the launcher grid inside MainActivity's contents tab, with the sample robot apps
 * installed and Albert stored. start() builds the activity, lets the launcher-loader worker and
 * the main looper settle, and empties the queue of started activities. Helpers then feed touch
 * events through the activity window, use long presses for edit mode and drags, and read the grid
 * back as text. Dialog answers, reloads through onCurrentRobotChanged and the launch history show
 * what was saved. Views seen during a drag are remembered so that their wobble animation can be
 * stopped once they leave the window.
 */
package org.welmetra.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.robot.NamedRobots;
import org.welmetra.android.widget.ChoiceDialog;

import phone.RobotApps;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    private final ShadowApplication phone = shadowOf(app);
    private ActivityController<MainActivity> main;
    private LauncherActivity launcher;
    /**
     * Every view seen on screen around edit mode, so that the animations of views later taken off
     * the screen can be cleared.
     */
    private final Set<View> shown = new HashSet<>();
    /**
     * Screen point of the last press, where release() starts its moves.
     */
    private float[] pressed;

    @Before
    public void start() {
        RobotApps.installSamples(app);
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tests drive the whole MainActivity, while launcher is the activity of its contents
        // tab.
        launcher = (LauncherActivity) main.get().getLocalActivityManager().getActivity("contents");
        settle();
        // Drops the activities started during setup, so a test reads only what it starts itself.
        while (phone.getNextStartedActivity() != null) {
        }
    }

    /** Lets the launcher's worker thread and then the main thread finish what they were given. */
    static void settle() {
        // Two rounds of worker thread then main thread let work that is handed from one to the
        // other and back finish.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("launcher-loader")) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The items of every page: page:title@x,y. */
    private String grid() {
        StringBuilder grid = new StringBuilder();
        for (int page = 0; page < launcher.workspace.getChildCount(); page++) {
            ViewGroup cells = (ViewGroup) launcher.workspace.getChildAt(page);
            for (int i = 0; i < cells.getChildCount(); i++) {
                ItemInfo item = (ItemInfo) cells.getChildAt(i).getTag();
                // An icon at cell 2,0 of the first page reads 0:Drawing@2,0; entries are joined by
                // spaces, and the last trailing space is trimmed.
                grid.append(page).append(':').append(item.title).append('@').append(item.cellX).append(',').append(item.cellY).append(' ');
            }
        }
        return grid.toString().trim();
    }

    private View icon(String title) {
        for (int page = 0; page < launcher.workspace.getChildCount(); page++) {
            ViewGroup cells = (ViewGroup) launcher.workspace.getChildAt(page);
            for (int i = 0; i < cells.getChildCount(); i++) {
                // String.valueOf turns a null title into text instead of throwing; null is
                // returned when no icon has the title, which tests assert for deleted items.
                if (title.equals(String.valueOf(((ItemInfo) cells.getChildAt(i).getTag()).title))) {
                    return cells.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static float[] at(View view, float dx, float dy) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // dx and dy count in view sizes from the center, so at(view, 1, 2) lies one width right of
        // and two heights below the middle.
        return new float[] { xy[0] + view.getWidth() * (0.5f + dx), xy[1] + view.getHeight() * (0.5f + dy) };
    }

    private void touch(int action, float[] at) {
        // The event goes through the activity's dispatch, so the launcher gets it the way it gets
        // a finger's touch.
        main.get().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
    }

    private void tap(View view) {
        touch(MotionEvent.ACTION_DOWN, at(view, 0, 0));
        touch(MotionEvent.ACTION_UP, at(view, 0, 0));
        // Runs the click that the up event posted before the test checks what started.
        ShadowLooper.idleMainLooper();
    }

    /** Long press on the view: edit mode, and the view is dragged. */
    private void press(View view) {
        // Remembers the views before the press, since an item may leave the window during the
        // drag.
        remember(main.get().getWindow().getDecorView());
        pressed = at(view, 0, 0);
        touch(MotionEvent.ACTION_DOWN, pressed);
        // The down event comes first so the drag has a starting point; the long click then starts
        // edit mode.
        view.performLongClick();
    }

    /**
     * Moves the finger to the point and lets go. The icons wobble in edit mode until the test
     * leaves it (back), so the main looper is not run in between.
     */
    private void release(float[] to) {
        // Two moves at the press point, then one to the target, then the lift there.
        touch(MotionEvent.ACTION_MOVE, pressed);
        touch(MotionEvent.ACTION_MOVE, pressed);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    /** Where the preview of the page shows in place of the tabs while an item is dragged. */
    private float[] preview(int page) {
        // The frame that lays the shown drop zone out.
        View zone = main.get().getDropZone();
        // The preview replaces the tabs inside this bar, so the zone gets the bar's size.
        View bar = (View) zone.getParent();
        // Measuring and laying out the zone at the bar's exact size gives the preview children
        // positions that at() can read.
        zone.measure(View.MeasureSpec.makeMeasureSpec(bar.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bar.getHeight(), View.MeasureSpec.EXACTLY));
        zone.layout(0, 0, bar.getWidth(), bar.getHeight());
        return at(((ViewGroup) zone.findViewById(R.id.preview)).getChildAt(page), 0, 0);
    }

    private void drag(View view, float[] to) {
        press(view);
        release(to);
    }

    private void remember(View view) {
        shown.add(view);
        // Recurses into every child, so views nested in pages and folders are kept too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            remember(((ViewGroup) view).getChildAt(i));
        }
    }

    private void leaveEditMode() {
        remember(main.get().getWindow().getDecorView());
        launcher.onBackPressed();
        // A phone no longer draws, and so no longer animates, an icon taken off the screen while
        // it wobbled; Robolectric would run its animation for ever.
        for (View view : shown) {
            // Only views taken off the window are cleared; those still shown stop wobbling on the
            // back press itself.
            if (!view.isAttachedToWindow()) {
                view.clearAnimation();
            }
        }
        settle();
    }

    private ChoiceDialog dialog() {
        return (ChoiceDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(int input, String text) {
        ((EditText) dialog().findViewById(input)).setText(text);
        // The positive button applies the text, and settle lets the saving and reloading work
        // finish.
        dialog().findButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void reload() {
        // Rebuilds the grid for the current robot from what was stored, which shows whether a
        // change was saved.
        launcher.onCurrentRobotChanged(app.getRobotRequestReceiver().getCurrentRobot());
        settle();
    }

    @Test
    public void gridShowsTheRobotsAppsBesideTheMarketAndGroupsThemInFolders() {
        // The expected order fills row 0 from x 0 to 3 before row 1.
        assertEquals("0:Market@0,0 0:Games@1,0 0:Drawing@2,0 0:Books@3,0 0:Dance@0,1 0:Piano@1,1", grid());
        assertEquals("[Maze, Race]", ((FolderInfo) icon("Games").getTag()).contents.toString());
    }

    @Test
    public void tapLaunchesTheAppWithTheRobotAndRecordsIt() {
        tap(icon("Drawing"));

        Intent started = phone.getNextStartedActivity();
        assertEquals(new ComponentName("org.example.draw", "org.example.draw.MainActivity"), started.getComponent());
        // Both robot extras carry the robot id, and the name is the stored one.
        assertEquals("kr.dalbevio.physical.albert", started.getStringExtra("roboid.intent.extra.ROBOT_ID"));
        assertEquals("kr.dalbevio.physical.albert", started.getStringExtra("roboid.intent.extra.ROBOT_COMPONENT"));
        assertEquals("Albert", started.getStringExtra("roboid.intent.extra.ROBOT_NAME"));
        Cursor history = LauncherDatabase.query("kr.dalbevio.physical.albert");
        assertEquals(1, history.getCount());
        history.close();
    }

    @Test
    public void appNeedingANewerLauncherOffersToGetIt() {
        // The piano app is marked as needing launcher version 2.0; reload picks that up, and its
        // tap then offers the update instead of starting the app.
        RobotApps.needs(app, "org.example.piano", "2.0");
        reload();
        String url = "http://www.updates.example/launcher.apk";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_version_url", url).commit();
        tap(icon("Piano"));
        // The update offer sets the runtime sequence to 3, and taking it opens the stored URL and
        // sets the sequence back to 0.
        assertEquals(3, app.getRuntimeState().getSequence());

        dialog().findButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent get = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals(url, get.getDataString());
        assertEquals(0, app.getRuntimeState().getSequence());
    }

    @Test
    public void historyTabListsTheRobotsLaunchesNewestFirstAndATapRelaunches() {
        tap(icon("Drawing"));
        // A few milliseconds between the two launches keep their times apart, so newest first puts
        // Dance at row 0 and Drawing at row 1.
        SystemClock.sleep(5);
        tap(icon("Dance"));
        main.get().getTabs().setCurrentTab(1);
        HistoryActivity history = (HistoryActivity) main.get().getLocalActivityManager().getActivity("history");
        ListView list = history.getListView();
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Drawing", ((TextView) row.findViewById(R.id.title)).getText().toString());
        while (phone.getNextStartedActivity() != null) {
        }

        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        assertEquals("org.example.draw", phone.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void iconDraggedToAFreeCellStaysThereAfterReload() {
        View drawing = icon("Drawing");
        // One width right and two heights down moves Drawing from 2,0 to the free cell 3,2.
        drag(drawing, at(drawing, 1, 2));
        leaveEditMode();
        assertEquals("0:Market@0,0 0:Games@1,0 0:Drawing@3,2 0:Books@3,0 0:Dance@0,1 0:Piano@1,1", grid());

        reload();
        assertEquals("0:Market@0,0 0:Games@1,0 0:Drawing@3,2 0:Books@3,0 0:Dance@0,1 0:Piano@1,1", grid());
    }

    @Test
    public void appDroppedOnAnotherAppMakesAFolderTheUserNames() {
        // Dropping Dance on Piano makes a folder in Piano's cell 1,1 and frees Dance's cell 0,1;
        // the name dialog offers Folder.
        drag(icon("Dance"), at(icon("Piano"), 0, 0));
        leaveEditMode();
        assertEquals("Folder", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
        answer(R.id.name, "Music");

        assertEquals("0:Market@0,0 0:Games@1,0 0:Drawing@2,0 0:Books@3,0 0:Music@1,1", grid());
        reload();
        assertEquals("[Dance, Piano]", ((FolderInfo) icon("Music").getTag()).contents.toString());
    }

    @Test
    public void appDroppedOnAFolderOrAPagePreviewMovesThere() {
        drag(icon("Drawing"), at(icon("Games"), 0, 0));
        leaveEditMode();
        assertEquals("[Drawing, Maze, Race]", ((FolderInfo) icon("Games").getTag()).contents.toString());

        press(icon("Dance"));
        // Dropped on the preview of the second page, Dance goes to that page's first cell, 0,0.
        release(preview(1));
        leaveEditMode();
        assertEquals("0:Market@0,0 0:Games@1,0 0:Books@3,0 0:Piano@1,1 1:Dance@0,0", grid());
    }

    @Test
    public void folderOpensOnATapLaunchesItsAppsAndLetsOneOut() {
        tap(icon("Games"));
        Folder folder = launcher.workspace.getOpenFolder();
        GridView apps = (GridView) folder.findViewById(R.id.content);
        // Position 1 of the open folder is Race, whose package the tap starts.
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        assertEquals("org.example.race", phone.getNextStartedActivity().getComponent().getPackageName());

        // Maze is long-pressed through the folder grid's own listener, after a down event gives
        // the drag its start, and is dropped on page 1's preview.
        pressed = at(apps.getChildAt(0), 0, 0);
        touch(MotionEvent.ACTION_DOWN, pressed);
        apps.getOnItemLongClickListener().onItemLongClick(apps, apps.getChildAt(0), 0, 0);
        release(preview(1));
        leaveEditMode();
        // The drag out closes the folder; Maze now sits on screen 1, and Games keeps Race.
        assertNull(launcher.workspace.getOpenFolder());
        assertEquals("[Race]", ((FolderInfo) icon("Games").getTag()).contents.toString());
        assertEquals(1, ((ItemInfo) icon("Maze").getTag()).screen);
    }

    @Test
    public void longPressOnAFreeCellCreatesAFolderThatATapInEditModeDeletes() {
        View page = launcher.workspace.getChildAt(0);
        // One width right of Piano is the free cell 2,1, and a long press there on the page asks
        // for a folder name.
        touch(MotionEvent.ACTION_DOWN, at(icon("Piano"), 1, 0));
        page.performLongClick();
        answer(R.id.name, "Toys");
        assertEquals("0:Market@0,0 0:Games@1,0 0:Drawing@2,0 0:Books@3,0 0:Dance@0,1 0:Piano@1,1 0:Toys@2,1", grid());

        // Dragging Piano onto itself only enters edit mode, where a click on the empty Toys folder
        // deletes it.
        drag(icon("Piano"), at(icon("Piano"), 0, 0));
        icon("Toys").performClick();
        leaveEditMode();
        reload();
        assertNull(icon("Toys"));
    }

    @Test
    public void lockedFolderOpensOnlyWithItsPasswordUntilUnlocked() {
        tap(icon("Games"));
        launcher.workspace.getOpenFolder().findViewById(R.id.lock).performClick();
        answer(R.id.password, "1234");
        // Back closes the folder, and the lock stays set with the password given.
        launcher.onBackPressed();
        assertTrue(((FolderInfo) icon("Games").getTag()).locked);

        tap(icon("Games"));
        // A wrong password leaves the dialog open with the failure message and the folder closed;
        // the right one opens the folder and closes the dialog.
        answer(R.id.password, "0000");
        assertEquals(launcher.getText(R.string.lock_password_fail), ((TextView) dialog().findViewById(R.id.message)).getText());
        assertTrue(dialog().isShowing());
        assertNull(launcher.workspace.getOpenFolder());
        answer(R.id.password, "1234");
        assertNotNull(launcher.workspace.getOpenFolder());
        assertFalse(dialog().isShowing());

        launcher.workspace.getOpenFolder().findViewById(R.id.unlock).performClick();
        answer(R.id.password, "1234");
        // Unlocking also asks for the password, and the reload shows that the unlocked state was
        // saved.
        reload();
        assertFalse(((FolderInfo) icon("Games").getTag()).locked);
    }

    @Test
    public void tapInEditModeAsksToUninstallTheAppButNotTheMarket() {
        // Dropping Drawing back on itself enters edit mode without moving it.
        drag(icon("Drawing"), at(icon("Drawing"), 0, 0));
        icon("Market").performClick();
        icon("Drawing").performClick();
        leaveEditMode();
        Intent uninstall = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.example.draw", uninstall.getDataString());
        // Only one activity was started, so the Market tap asked for nothing.
        assertNull(phone.getNextStartedActivity());
    }

    @Test
    public void gridFollowsInstalledUpdatedAndRemovedApps() {
        String albert = "kr.dalbevio.physical.albert";
        tap(icon("Dance"));
        // Paint is new, Sketch reuses the Drawing app's package, and Race and Dance are removed
        // from the folder and the grid.
        RobotApps.install(app, "org.example.paint", "Paint", albert, null);
        RobotApps.install(app, "org.example.draw", "Sketch", albert, null);
        RobotApps.remove(app, "org.example.race");
        RobotApps.remove(app, "org.example.dance");
        settle();

        // Sketch keeps the cell of the app it replaces, the folder loses Race, and the new Paint
        // goes to 2,1.
        assertEquals("0:Market@0,0 0:Games@1,0 0:Sketch@2,0 0:Books@3,0 0:Piano@1,1 0:Paint@2,1", grid());
        assertEquals("[Maze]", ((FolderInfo) icon("Games").getTag()).contents.toString());
        Cursor history = LauncherDatabase.query(albert);
        // Dance's launch was the only history entry, and it goes away with the app.
        assertEquals(0, history.getCount());
        history.close();
    }

    @Test
    public void runBroadcastLaunchesTheAppWithTheRobot() {
        // A RUN broadcast naming a package launches that app with the current robot, as a tap
        // would.
        app.sendBroadcast(new Intent("roboid.intent.action.RUN").putExtra("roboid.intent.extra.PACKAGE_NAME", "org.example.piano"));
        ShadowLooper.idleMainLooper();

        Intent started = phone.getNextStartedActivity();
        assertEquals("org.example.piano", started.getComponent().getPackageName());
        assertEquals("Albert", started.getStringExtra("roboid.intent.extra.ROBOT_NAME"));
    }

    @Test
    public void historyKeepsTheNewestHundredLaunchesOfEachRobot() {
        LaunchHistory history = new LaunchHistory(app);
        history.upsertEntry("alpha", new ComponentName("org.example.lights", "Main"), "Lights", null);
        // i runs from 0 to 100, so 101 distinct apps are recorded, one more than the hundred kept
        // for albert, while alpha's single entry stays.
        for (int i = 0; i <= 100; i++) {
            history.upsertEntry("albert", new ComponentName("org.example.app" + i, "Main"), "App", null);
        }
        Cursor albert = history.queryHistory("albert");
        Cursor alpha = history.queryHistory("alpha");
        assertEquals(100, albert.getCount());
        assertEquals(1, alpha.getCount());
        albert.close();
        alpha.close();
    }
}
