/*
 * Runs Robolectric tests that drive the market's activities against a local StoreServer, which is
 * started before each test. Each screen is built from the intent its caller would send, often the
 * very intent a previous screen started, and results are handed back with receiveResult. Loads
 * finish asynchronously, so tests poll with waitFor, which keeps draining the main looper until a
 * visible panel or a count shows the data arrived. Several singletons hold loaded data between
 * screens, so every test ends by resetting them. The list helpers ask each adapter to draw its
 * rows, so assertions check what the user would see rather than the model behind it.
 */
package org.welmetra.android.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.welmetra.android.launcher.R;

import phone.StoreServer;

/** The market's screens against the store stand-in, opened the way their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * Robot id used as the current robot. It is passed in the same extra the launcher uses.
     */
    static final String ALBERT = "kr.dalbevio.physical.albert";
    /**
     * Tests change this application's shadowed package manager and connectivity, and read the
     * activities it started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStore() throws Exception {
        // Started before any activity is built, so each screen's first load has a server to reach.
        // Its gate and arrived fields are used later to hold a request at the server.
        StoreServer.start();
    }

    /**
     * JUnit runs this after every test, failed ones too, so no singleton carries one test's data
     * into the next.
     */
    @After
    public void leaveMarket() {
        // what the market's back button clears: the screens share these across visits
        AppDetailLoader.getInstance().clearCache();
        GoodsManager.getInstance().clear();
        MarketLoader.getInstance().clear();
        NoticeManager.getInstance().reset();
        SearchHistoryManager.getInstance().close();
        MarketManager.getMyGoods().reset();
    }

    /**
     * Each pass sleeps 10 ms so background loads can progress, then idles the main looper so the
     * callbacks they posted run. The deadline is 20 seconds. The final assert turns a timeout into
     * a failure instead of letting the test continue on stale views.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once. A condition that is already true skips the loop without
        // sleeping.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void waitForContent(Activity activity) throws InterruptedException {
        // A visible content panel marks a finished load. A screen without this id makes
        // findViewById return null, and this throws.
        waitFor(() -> activity.findViewById(R.id.content_panel).getVisibility() == View.VISIBLE);
    }

    /** The view of a pager's page. */
    static View page(FragmentActivity activity, int page) {
        // Idling first lets pending fragment transactions run, for example those after
        // setCurrentItem, so the page fragment exists.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag FragmentPagerAdapter gives a page whose item id is its position. A page
        // that was never created gives null here and throws.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
                .getView();
    }

    /** The titles on the rows of a page's list, as they are drawn. */
    static List<String> titles(FragmentActivity activity, int page) {
        return titles((AdapterView<?>) page(activity, page).findViewById(R.id.items));
    }

    static List<String> titles(AdapterView<?> list) {
        return texts(list, R.id.title);
    }

    /** One text of each row of a list, as they are drawn. */
    static List<String> texts(AdapterView<?> list, int field) {
        // The rows are read straight from the adapter, so the result holds every item, including
        // items scrolled off screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so no earlier
            // row's text can leak in.
            View row = list.getAdapter().getView(i, null, (ViewGroup) list.getParent());
            // The field must be a TextView. Any other view throws ClassCastException.
            texts.add(((TextView) row.findViewById(field)).getText().toString());
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        // Reads the shown text of one view. If the id is absent or is not a TextView, this throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an item of the list in the dialog on top. */
    static void pick(int position) {
        // The latest dialog is the one the last button opened, such as the robot or language
        // chooser.
        AdapterView<?> list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The row view is null and the id equals the position, so only item click listeners that
        // ignore the view work with this.
        list.performItemClick(null, position, position);
        // Lets the work posted by the click run, such as dismissing the dialog or starting a
        // reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdapterView<?> findList(View view) {
        // Depth-first search: the first AdapterView in child order wins, and null means the tree
        // has none.
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        // The instanceof test in the condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** AppsActivity as the launcher's market icon starts it, with the current robot's extras. */
    AppsActivity openApps(String robot) throws InterruptedException {
        // A null robot leaves the extra null, and the tests then expect apps for all robots.
        Intent intent = new Intent(app, AppsActivity.class).putExtra("roboid.intent.extra.ROBOT_ID", robot);
        // setup() takes the activity through create, start, resume and visible before the wait for
        // its first load.
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, intent).setup().get();
        waitForContent(apps);
        return apps;
    }

    @Test
    public void appsListTheCurrentRobotsNewestAndMostDownloadedApps() throws Exception {
        AppsActivity apps = openApps(ALBERT);
        // Four tabs, and the screen opens on page 2. Page 3 holds the same apps in a different
        // order. Page 1 lists apps for the goods marked as mine.
        assertEquals(4, apps.tabStrip.tabsContainer.getChildCount());
        assertEquals(2, apps.pager.getCurrentItem());
        assertEquals(List.of("1. Robot Storyteller", "2. Robot Paint"), titles(apps, 2));
        assertEquals(List.of("1. Robot Paint", "2. Robot Storyteller"), titles(apps, 3));
        assertEquals(List.of(), titles(apps, 1)); // no goods of mine yet

        // Installing version 2 of Robot Paint makes it appear installed but older than the store's
        // copy.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.example.robot.paint";
        older.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(older);
        // The list is not reloaded. The row drawn after the install already reads Update, so the
        // price text is decided when a row is drawn.
        AdapterView<?> list = (AdapterView<?>) page(apps, 2).findViewById(R.id.items);
        View row = list.getAdapter().getView(1, null, (ViewGroup) list.getParent()); // Robot Paint: an update
        assertEquals("Update", ((TextView) row.findViewById(R.id.price)).getText().toString());
        // Handing back the Paint row as convertView checks that a recycled row is reset to Free
        // rather than keeping Update.
        row = list.getAdapter().getView(0, row, (ViewGroup) list.getParent()); // the row reused for Robot Storyteller
        assertEquals("Free", ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void appsFiltersNarrowTheLists() throws Exception {
        // With no robot extra the list holds four apps. The language filter starts as the phone's.
        AppsActivity apps = openApps(null); // all robots, the phone's language (en)
        assertEquals(List.of("1. Robot Storyteller", "2. Robot Paint", "3. Card Quest", "4. Dance Party"),
                titles(apps, 2));

        // The robot button opens a chooser dialog, and pick(1) takes its second entry.
        apps.findViewById(R.id.robot).performClick();
        pick(1); // Alpha
        waitForContent(apps);
        assertEquals("Alpha", apps.robotButton.getText().toString());
        // The robot filter alone drops two of the four apps.
        assertEquals(List.of("1. Robot Paint", "2. Dance Party"), titles(apps, 2));

        // The category button shows page 0, which holds the language and category choices.
        apps.findViewById(R.id.category).performClick();
        page(apps, 0).findViewById(R.id.language).performClick();
        pick(3); // ko
        waitForContent(apps);
        // Filters combine: Alpha plus ko gives Robot Paint and Maze Coder. Maze Coder was absent
        // from the first list, so the language filter can add apps as well as remove them.
        assertEquals(List.of("1. Robot Paint", "2. Maze Coder"), titles(apps, 2));

        apps.findViewById(R.id.category).performClick();
        page(apps, 0).findViewById(R.id.category_coding).performClick();
        waitForContent(apps);
        // Choosing a category also relabels the category button with its name.
        assertEquals("Coding", text(apps, R.id.category));
        assertEquals(List.of("1. Maze Coder"), titles(apps, 2));
    }

    AppsDetailActivity openDetail(String id) throws InterruptedException {
        Intent intent = new Intent(app, AppsDetailActivity.class).putExtra("id", id);
        AppsDetailActivity detail = Robolectric.buildActivity(AppsDetailActivity.class, intent).setup().get();
        waitForContent(detail);
        return detail;
    }

    @Test
    public void appDetailShowsTheAppItsPreviewsAndItsDeveloper() throws Exception {
        // Row 1 on page 2 is Robot Paint. The detail is built from the intent the list started, so
        // the id the list put in it is what gets checked.
        AppsActivity apps = openApps(ALBERT);
        ((AdapterView<?>) page(apps, 2).findViewById(R.id.items)).performItemClick(null, 1, 1);
        Intent opened = shadowOf(apps).getNextStartedActivity();
        AppsDetailActivity detail = Robolectric.buildActivity(AppsDetailActivity.class, opened).setup().get();
        waitForContent(detail);
        assertEquals("Robot Paint", text(detail, R.id.name));
        assertEquals("Blue Kite", text(detail, R.id.provider));
        assertEquals("Folder: Coding", text(detail, R.id.folder));
        assertEquals("Ages 4 to 8", text(detail, R.id.age));
        assertEquals("Android 4.0 or later", text(detail, R.id.os));
        assertEquals("\u2022 Story cards or Smart pen", text(detail, R.id.requirement));
        assertEquals("Draw with your robot: it follows the lines you paint.", text(detail, R.id.description));
        ViewGroup previews = detail.findViewById(R.id.preview);
        // Previews are added only as their images arrive, so the test waits for the count.
        waitFor(() -> previews.getChildCount() == 3); // the video's thumbnail first, then the two previews
        previews.getChildAt(0).performClick();
        // Tapping the thumbnail starts an activity whose data is the video's address.
        assertEquals("http://www.youtube.com/watch?v=paint01", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.developer_webpage_panel).performClick();
        // The webpage panel adds the screen's language to the developer's address as a lang
        // parameter.
        assertEquals("http://www.bluekite.example?lang=en", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.developer_email_panel).performClick();
        // The email and phone panels start activities with mailto and tel URIs built from the
        // developer's details.
        assertEquals("mailto:help@bluekite.example", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.developer_phone_panel).performClick();
        assertEquals("tel:+1 555 0100", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void detailAgesKeepTheirOpenEnds() throws Exception {
        List<String> ages = new ArrayList<>();
        // The callback collects each loaded age label. Failures are ignored, so a failed load
        // shows up as a waitFor timeout.
        DetailCallback callback = new DetailCallback() {
            @Override
            public void onLoaded(AppItem detail) {
                ages.add(detail.age);
            }

            @Override
            public void onLoadFailed(int cause) {
            }
        };
        // The loader singleton is called directly, with no activity involved.
        AppDetailLoader.getInstance().load(app, callback, "com.example.robot.story"); // from 3 on
        waitFor(() -> ages.size() == 1);
        // The second load starts only after the first arrived, so the labels are in request order.
        AppDetailLoader.getInstance().load(app, callback, "com.example.robot.dance"); // no ages given
        waitFor(() -> ages.size() == 2);
        // A range with no upper end becomes "Ages 3 and up", and a missing range becomes "All
        // ages".
        assertEquals(List.of("Ages 3 and up", "All ages"), ages);
    }

    @Test
    public void installDownloadsTheApkWithProgressAndHandsItToTheInstaller() throws Exception {
        AppsDetailActivity detail = openDetail("com.example.robot.paint");
        detail.findViewById(R.id.install).performClick();
        // Cancel appears as soon as the download starts.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel).getVisibility());
        // The detail screen finishes itself once the download completes and the installer is
        // started.
        waitFor(detail::isFinishing);
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progress)).getProgress());
        // The installer is started from the application rather than the detail activity, with the
        // APK MIME type.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The downloaded file must match the repository's APK byte for byte. The path is relative
        // to the test's working directory.
        assertArrayEquals(Files.readAllBytes(Path.of(
                "stubs/host/data/store/repository/apk/com.example.robot.paint/com.example.robot.paint.apk")),
                Files.readAllBytes(Path.of(installer.getData().getPath())));
    }

    @Test
    public void cancelStopsTheDownloadAndDeleteUninstalls() throws Exception {
        AppsDetailActivity detail = openDetail("com.example.robot.paint");
        detail.findViewById(R.id.install).performClick();
        // Cancelling right after the tap restores Install and hides the progress bar.
        detail.findViewById(R.id.cancel).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.install).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());
        // The sleep and idle give a download that kept running time to finish. The screen still
        // not finishing and no installer started show the cancel held.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detail.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With an older version installed, the reopened detail offers Update instead of Install.
        PackageInfo older = new PackageInfo();
        older.packageName = "com.example.robot.paint";
        older.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(older);
        detail = openDetail("com.example.robot.paint");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.update).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.install).getVisibility());
        detail.findViewById(R.id.update).performClick();
        // Cancelling an update must not fall back to the Install state.
        detail.findViewById(R.id.cancel).performClick(); // a cancelled update leaves it an update
        assertEquals(View.VISIBLE, detail.findViewById(R.id.update).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.install).getVisibility());
        // Delete finishes the screen and starts an ACTION_DELETE for the package URI, which hands
        // the removal to the system.
        detail.findViewById(R.id.delete).performClick();
        assertTrue(detail.isFinishing());
        Intent uninstall = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.robot.paint", uninstall.getDataString());
    }

    @Test
    public void brandShopPickListsTheBrandsApps() throws Exception {
        AppsActivity apps = openApps(null);
        apps.findViewById(R.id.category).performClick();
        // The brand shop entry starts BrandShopActivity for a result instead of filtering in
        // place.
        page(apps, 0).findViewById(R.id.category_brandshop).performClick();
        ShadowActivity.IntentForResult request = shadowOf(apps).getNextStartedActivityForResult();
        BrandShopActivity shop = Robolectric.buildActivity(BrandShopActivity.class, request.intent).setup().get();
        ((AdapterView<?>) shop.findViewById(R.id.items)).performItemClick(null, 1, 1); // Genikids
        // Picking a brand finishes the shop at once with its result set.
        assertTrue(shop.isFinishing());
        // The shop's result code and data are passed back by hand, which is when the apps screen
        // applies the brand.
        shadowOf(apps).receiveResult(request.intent, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        waitForContent(apps);
        // The brand's name replaces the category label, and page 2 narrows to that brand's apps.
        assertEquals("Genikids", text(apps, R.id.category));
        assertEquals(List.of("1. Dance Party"), titles(apps, 2));
    }

    @Test
    public void myGoodsBringTheAppsThatUseThem() throws Exception {
        AppsActivity apps = openApps(null);
        // The add button is on page 1, the list of apps for my goods.
        apps.pager.setCurrentItem(1);
        apps.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(apps).getNextStartedActivityForResult();
        MyGoodsActivity mine = Robolectric.buildActivity(MyGoodsActivity.class, request.intent).setup().get();
        waitForContent(mine);
        ListView list = mine.findViewById(R.id.items);
        // Every good is listed, in alphabetical order here.
        assertEquals(List.of("Albert robot", "Robot storybook", "Smart pen", "Starter package", "Story cards"),
                titles(list));
        // The click goes to a row freshly drawn by the adapter, so the row's own listener must
        // record ownership in shared state and not in that view.
        list.getAdapter().getView(1, null, list).performClick(); // I have the storybook
        // Checking the box narrows the list to the goods marked as mine.
        mine.checkBox.setChecked(true);
        assertEquals(List.of("Robot storybook"), titles(list));
        mine.finish();
        // Only the result code is returned, with null data. The apps screen reloads page 1 from
        // the shared goods state.
        shadowOf(apps).receiveResult(request.intent, shadowOf(mine).getResultCode(), null);
        waitForContent(apps);
        assertEquals(List.of("1. Robot Storyteller"), titles(apps, 1));
    }

    MarketActivity openMarket(String robot) throws InterruptedException {
        // what a robot app sends: the robot the launcher started it for
        Intent intent = new Intent().setClassName(app, MarketActivity.class.getName())
                .putExtra("roboid.intent.extra.ROBOT_ID", robot).putExtra("roboid.intent.extra.ROBOT_COMPONENT", robot);
        // The market home is opened by class name, with the robot in both the id and component
        // extras.
        MarketActivity home = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        waitForContent(home);
        return home;
    }

    /**
     * Tiles are direct children of a row container, not an adapter list, so each child's field is
     * read in child order.
     */
    static List<String> tiles(Activity activity, int id, int field) {
        ViewGroup row = activity.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            texts.add(((TextView) row.getChildAt(i).findViewById(field)).getText().toString());
        }
        return texts;
    }

    @Test
    public void marketHomeShowsTheRobotsTiles() throws Exception {
        MarketActivity home = openMarket("kr.dalbevio.physical.alpha");
        assertEquals(List.of("Robot Paint"), tiles(home, R.id.recommend, R.id.title));
        assertEquals(List.of("Robot Paint", "Maze Coder", "Dance Party"), tiles(home, R.id.new_apps, R.id.title));
        // New goods come in the same order and with the same prices as page 0 of the goods screen.
        assertEquals(List.of("Free", "$12", "$27", "$99", "Free"), tiles(home, R.id.new_goods, R.id.price));
        // The news banner loads on its own after the content and shows its panel only when it
        // arrives.
        waitFor(() -> home.findViewById(R.id.news_panel).getVisibility() == View.VISIBLE); // the banner came

        ((ViewGroup) home.findViewById(R.id.recommend)).getChildAt(0).performClick();
        assertEquals("com.example.robot.paint", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
        ((ViewGroup) home.findViewById(R.id.new_goods)).getChildAt(3).performClick();
        assertEquals("g-albert", shadowOf(home).getNextStartedActivity().getStringExtra("id"));
        // The apps button opens the AppsActivity screen.
        home.findViewById(R.id.apps).performClick();
        assertEquals(AppsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // left while its load is still at the store, then opened again: the old load adds no tiles
        home.onBackPressed();
        // The gate is set only after the first screen is left, and before the next screen is
        // built, so the next screen's store request is held at the server.
        StoreServer.gate = new CountDownLatch(1);
        MarketActivity left = Robolectric.buildActivity(MarketActivity.class, home.getIntent()).setup().get();
        // Acquiring arrived shows the held request reached the server before its screen is
        // abandoned.
        assertTrue(StoreServer.arrived.tryAcquire(20, TimeUnit.SECONDS));
        left.onBackPressed();
        MarketActivity again = Robolectric.buildActivity(MarketActivity.class, home.getIntent()).setup().get();
        // The gate is saved before being cleared, so later requests pass freely and the held ones
        // are released together by countDown.
        CountDownLatch gate = StoreServer.gate;
        StoreServer.gate = null;
        gate.countDown();
        waitForContent(again);
        // Three tiles rather than duplicates show that the late answer for the abandoned screen
        // added nothing to the new one.
        assertEquals(List.of("Robot Paint", "Maze Coder", "Dance Party"), tiles(again, R.id.new_apps, R.id.title));
    }

    @Test
    public void noticesListAndShowTheStoresNews() throws Exception {
        MarketActivity home = openMarket(null);
        waitFor(() -> home.findViewById(R.id.news_panel).getVisibility() == View.VISIBLE);
        // The banner starts NoticeActivity with the notice's title and address as extras.
        home.findViewById(R.id.news).performClick();
        Intent banner = shadowOf(home).getNextStartedActivity();
        assertEquals("Spring sale", banner.getStringExtra("title"));
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, banner).setup().get();
        WebView page = notice.findViewById(R.id.page);
        // The shadow WebView only records the address, so the test calls onPageFinished itself.
        // Until then the content panel stays hidden.
        assertEquals("http://www.store.example/notice/spring.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl()); // the page is in
        assertEquals(View.VISIBLE, notice.findViewById(R.id.content_panel).getVisibility());

        // The more button opens the full notice list, which loads on its own.
        home.findViewById(R.id.news_more).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        NoticeListActivity notices = Robolectric.buildActivity(NoticeListActivity.class, more).setup().get();
        waitForContent(notices);
        ListView list = notices.findViewById(R.id.items);
        assertEquals(List.of("Spring sale", "New robot apps", "The store opens"), titles(list));
        // Row 2 starts the notice screen with that notice's address in the "url" extra.
        list.performItemClick(null, 2, 2);
        assertEquals("http://www.store.example/notice/open.html",
                shadowOf(notices).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void goodsTabsGroupAndSortTheGoods() throws Exception {
        MarketActivity home = openMarket(null);
        home.findViewById(R.id.goods).performClick();
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        waitForContent(goods);
        // Six tabs, each ordering the same goods differently, or showing a subset as on page 3.
        assertEquals(6, goods.tabStrip.tabsContainer.getChildCount());
        assertEquals(List.of("1. Story cards", "2. Robot storybook", "3. Smart pen", "4. Albert robot",
                "5. Starter package"), titles(goods, 0));
        // Prices are read from the drawn rows, so formatting such as Free for a zero price is
        // checked too.
        assertEquals(List.of("Free", "$12", "$27", "$99", "Free"),
                texts((AdapterView<?>) page(goods, 0).findViewById(R.id.items), R.id.price));
        // Pages other than the first are read only after the pager moves to them, since page()
        // needs the fragment to exist.
        goods.pager.setCurrentItem(1);
        assertEquals(List.of("1. Albert robot", "2. Starter package", "3. Smart pen", "4. Story cards",
                "5. Robot storybook"), titles(goods, 1));
        goods.pager.setCurrentItem(3);
        assertEquals(List.of("1. Smart pen", "2. Albert robot"), titles(goods, 3));
        ((AdapterView<?>) page(goods, 3).findViewById(R.id.items)).performItemClick(null, 1, 1);
        assertEquals("g-albert", shadowOf(goods).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void goodsDetailShowsTheGoodsAndItsMakers() throws Exception {
        Intent intent = new Intent(app, GoodsDetailActivity.class).putExtra("id", "g-albert");
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        waitForContent(detail);
        assertEquals("Albert robot", text(detail, R.id.name));
        assertEquals("$99", text(detail, R.id.price));
        assertEquals("Ages 4 and up", text(detail, R.id.age));
        // Goods detail shows the maker's webpage and service phone as text. The brochure goes to a
        // WebView, and only its recorded address is checked.
        assertEquals("http://www.dalbevio.example", text(detail, R.id.developer_webpage));
        assertEquals("+82 2 555 0105", text(detail, R.id.as_phone));
        assertEquals("http://www.dalbevio.example/albert.html",
                shadowOf((WebView) detail.findViewById(R.id.brochure)).getLastLoadedUrl());
        ViewGroup previews = detail.findViewById(R.id.preview);
        // Here the video thumbnail is followed by a single preview.
        waitFor(() -> previews.getChildCount() == 2); // the video's thumbnail, then the preview
        detail.findViewById(R.id.as_phone_panel).performClick();
        assertEquals("tel:+82 2 555 0105", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchBarsSearchByKeywordAndVoiceAndKeepTheHistory() throws Exception {
        AppsActivity apps = openApps(null);
        // The search button shows the keyword input on the same screen. Submit starts
        // SearchActivity with the keyword.
        apps.findViewById(R.id.search).performClick();
        apps.keywordInput.setText("robot");
        apps.findViewById(R.id.submit).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(apps).getNextStartedActivity())
                .setup().get();
        waitForContent(search);
        assertEquals(List.of("1. Robot Storyteller", "2. Robot Paint"), titles(search, 0));

        search.findViewById(R.id.search).performClick();
        // Voice input is a RecognizerIntent started for a result, and the test hands back two
        // candidates.
        search.findViewById(R.id.voice).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("robot paint", "robot pant"));
        shadowOf(search).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitForContent(search);
        // Only the first candidate is searched, and it also enters the history below.
        assertEquals(List.of("1. Robot Paint"), titles(search, 0));
        search.findViewById(R.id.robot).performClick();
        // The robot filter applies to the results already shown, and Albert Pop leaves none.
        pick(3); // Albert Pop
        waitForContent(search);
        assertEquals(List.of(), titles(search, 0));

        // Both keywords were saved while the market was open. Closing the history and opening the
        // home makes the search bar read them back from storage.
        apps.onBackPressed(); // leaving the market closes the history; the next search bar reads it back
        MarketActivity home = openMarket(null);
        home.keywordView.setText("rob");
        // Typing a prefix fills the suggestions asynchronously, newest first.
        waitFor(() -> home.keywordView.historyAdapter.getCount() == 2); // the suggestions, newest first
        assertEquals("robot paint", home.keywordView.historyAdapter.getItem(0));
        assertEquals("robot", home.keywordView.historyAdapter.getItem(1));
        // Choosing a suggestion starts a search with that keyword in the "keyword" extra.
        home.keywordView.getOnItemClickListener().onItemClick(null, null, 1, 1); // a suggestion searches again
        assertEquals("robot", shadowOf(home).getNextStartedActivity().getStringExtra("keyword"));
    }

    @Test
    public void withoutNetworkThePanelOffersSettingsAndTheScreensReloadWhenItComesBack() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The real network info is kept so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Three screens get no extras, and the goods detail needs an id. Each is built while
        // offline, so its first load fails.
        List<Activity> screens = List.of(Robolectric.buildActivity(AppsActivity.class).setup().get(),
                Robolectric.buildActivity(MarketActivity.class).setup().get(),
                Robolectric.buildActivity(GoodsActivity.class).setup().get(), Robolectric.buildActivity(
                        GoodsDetailActivity.class, new Intent().putExtra("id", "g-pen")).setup().get());
        for (Activity screen : screens) {
            // Each offline screen shows the error panel, whose settings button opens Wi-Fi
            // settings.
            waitFor(() -> screen.findViewById(R.id.error_panel).getVisibility() == View.VISIBLE);
            screen.findViewById(R.id.network_setting).performClick();
            assertEquals("android.settings.WIFI_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        }
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Each screen reloads from this connectivity broadcast alone. No test code asks it to, and
        // waitFor's idling delivers the broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (Activity screen : screens) {
            waitForContent(screen);
        }
    }
}
