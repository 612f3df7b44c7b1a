/*
 * Shows market app lists on a three-page ViewPager, with a title bar that swaps to a keyword
 * search bar, plus category and robot filter buttons. Each page has its own AppListManager:
 * startLoading shows the loading panel and loads page 0, and onLoaded stores each result and
 * starts the next page until page 2, then shows the content. Filter changes call resetPages and
 * then startLoading, so every page reloads with the current robot, category, brand and language.
 * onCreate fills the shared query params from the intent, the network country and the locale, and
 * builds the robot list; onResume loads whenever refreshOnResume is set.
 */
package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Iterator;

import org.welmetra.android.activity.BaseFragmentActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.launcher.R;
import org.welmetra.android.registry.RobotDescriptor;
import org.welmetra.android.util.FeatureFlags;
import org.welmetra.android.util.NetworkUtils;
import org.welmetra.android.widget.ChoiceDialogBuilder;

public final class AppsActivity extends BaseFragmentActivity implements View.OnClickListener, AppListCallback {

    private View titlePanel;
    private View searchPanel;
    View registrationPanel;
    SearchTextView keywordInput;
    private ImageButton searchButton;
    ImageButton clearButton;
    ImageButton submitButton;
    ImageButton voiceButton;

    private View contentPanel;
    private View loadingPanel;
    private View errorPanel;

    protected PagerSlidingTabStrip tabStrip;
    protected ViewPager pager;

    private ImageButton addButton;
    private Button fakeCategoryButton;
    Button fakeRobotButton;
    Button categoryButton;
    Button robotButton;

    /**
     * RobotEntry items for the robot dialog; onCreate puts the "all" entry at index 0 before one
     * entry per registered robot, and the index 0 fallbacks depend on that.
     */
    private final ArrayList robotEntries;
    private MarketItemAdapter robotAdapter;
    String selectedRobot;
    private String categoryFilter;
    private String brand;
    private String languageFilter;
    int defaultPage;

    /**
     * True at start and after a -2 error, so onResume loads or retries; showLoading clears it so
     * later resumes keep the lists already shown.
     */
    boolean refreshOnResume;
    /**
     * Set when only page 0 is reloaded after MyGoodsActivity returns, so onLoaded shows the
     * content instead of going on to pages 1 and 2.
     */
    private boolean reloadPending;

    /**
     * One loader per pager page, indexed by the page number onLoaded receives; filled in onCreate.
     */
    private AppListManager[] pageLoaders;
    private final BroadcastReceiver connectivityReceiver;

    /**
     * Every filter starts at "all" and refreshOnResume starts true, so the first onResume loads
     * the pages.
     */
    public AppsActivity() {
        super();
        this.robotEntries = new ArrayList();
        this.selectedRobot = "all";
        this.categoryFilter = "all";
        this.languageFilter = "all";
        this.pageLoaders = new AppListManager[3];
        this.defaultPage = 2;
        this.refreshOnResume = true;
        this.connectivityReceiver = new ConnectivityReceiver(this);
    }

    /**
     * Any out-of-range index returns entry 0, the "all" entry.
     */
    RobotEntry getEntryAt(int index) {
        ArrayList list = robotEntries;
        if (index >= 0 && index < list.size()) {
            return (RobotEntry) list.get(index);
        }
        return (RobotEntry) list.get(0);
    }

    // Falls back to the first entry ("all") when no entry matches.
    private RobotEntry findEntry(String id) {
        ArrayList list = robotEntries;
        if (id != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                RobotEntry entry = (RobotEntry) iter.next();
                if (id.equals(entry.id)) {
                    return entry;
                }
            }
            return (RobotEntry) list.get(0);
        } else {
            return (RobotEntry) list.get(0);
        }
    }

    /**
     * A null or empty keyword does nothing; otherwise the keyword is saved to the input's history
     * before SearchActivity starts with the current robot and language filter. Any exception from
     * starting it is ignored.
     */
    void startSearch(String keyword) {
        if (keyword != null && keyword.length() != 0) {
            keywordInput.saveKeyword(keyword);
            try {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("robot", selectedRobot);
                intent.putExtra("keyword", keyword);
                intent.putExtra("filter", languageFilter);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hides the soft keyboard tied to the keyword input's window before showing the title bar
     * again.
     */
    final void showTitlePanel() {
        ((InputMethodManager) getSystemService("input_method"))
                .hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
        titlePanel.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
    }

    final void clearKeyword() {
        keywordInput.setText(null);
    }

    // Loads the first page; the following pages are loaded one after another in onLoaded.
    final void startLoading() {
        showLoading();
        pageLoaders[0].load(this, this, selectedRobot, categoryFilter, brand, languageFilter, 0, 100);
    }

    /**
     * Cancels all three page loaders and drops any pending single-page reload, so the next
     * startLoading runs the full page chain.
     */
    final void resetPages() {
        int i = 0;
        reloadPending = false;
        while (i < 3) {
            pageLoaders[i].cancelLoading();
            i++;
        }
    }

    @Override
    public void onError(int error) {
        showError(error);
    }

    @Override
    public void onLoaded(int page, ArrayList items) {
        // The items are stored first; then, for example, finishing page 0 starts page 1, page 1
        // starts page 2, and page 2 shows the content. With reloadPending set, the chain stops
        // after the page that just finished.
        pageLoaders[page].setItems(items);
        if (reloadPending) {
            reloadPending = false;
            showContent();
        } else if (page < 2) {
            pageLoaders[page + 1].load(this, this, selectedRobot, categoryFilter, brand, languageFilter, 0, 100);
        } else {
            showContent();
        }
    }

    protected void bindViews(android.support.v4.app.FragmentPagerAdapter adapter) {
        titlePanel = findViewById(R.id.title_panel);
        searchPanel = findViewById(R.id.search_panel);
        keywordInput = (SearchTextView) findViewById(R.id.keyword);
        searchButton = (ImageButton) findViewById(R.id.search);
        clearButton = (ImageButton) findViewById(R.id.clear);
        submitButton = (ImageButton) findViewById(R.id.submit);
        voiceButton = (ImageButton) findViewById(R.id.voice);
        contentPanel = findViewById(R.id.content_panel);
        loadingPanel = findViewById(R.id.loading_panel);
        errorPanel = findViewById(R.id.error_panel);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // 4 dp converted to pixels for the screen density and truncated by the cast, e.g. 8 px at
        // density 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
                getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        tabStrip.setViewPager(pager);
        keywordInput.setSearchListener(new AppsListener(this));
        keywordInput.setOnEditorActionListener(new KeywordActionListener(this));
        keywordInput.addTextChangedListener(new KeywordWatcher(this));
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        findViewById(R.id.network_setting).setOnClickListener(this);
    }

    /**
     * Sets brand to an empty string, so a plain category drops any brand picked in the brand shop;
     * a labelRes of 0 leaves both button labels unchanged.
     */
    void applyCategory(String category, int labelRes) {
        categoryFilter = category;
        brand = "";
        if (labelRes != 0) {
            fakeCategoryButton.setText(labelRes);
            categoryButton.setText(labelRes);
        }
        pager.setCurrentItem(2, true);
        resetPages();
        startLoading();
    }

    void applyCategoryWithBrand(String category, String brandId, int labelRes) {
        categoryFilter = category;
        brand = brandId;
        if (labelRes != 0) {
            fakeCategoryButton.setText(labelRes);
            categoryButton.setText(labelRes);
        }
        pager.setCurrentItem(2, true);
        resetPages();
        startLoading();
    }

    /**
     * Only error -2 switches to the error panel and sets refreshOnResume; any other code leaves
     * the panels as they are.
     */
    protected void showError(int error) {
        switch (error) {
            case -2:
                refreshOnResume = true;
                contentPanel.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.GONE);
                errorPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Like a category change, returns the pager to page 2 and reloads every page with the new
     * filter.
     */
    void setLanguageFilter(String filter) {
        languageFilter = filter;
        pager.setCurrentItem(2, true);
        resetPages();
        startLoading();
    }

    /**
     * Returns null for an index outside the three loaders, otherwise that loader's adapter.
     */
    AppListAdapter getHistoryAt(int index) {
        if (index < 0 || index >= pageLoaders.length) {
            return null;
        }
        AppListManager manager = pageLoaders[index];
        return manager.getAdapter();
    }

    protected void showLoading() {
        refreshOnResume = false;
        contentPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
    }

    /**
     * After the base finish, cancels all page loads and clears AppCache.
     */
    @Override
    public void finish() {
        super.finish();
        resetPages();
        AppCache.clear();
    }

    protected void showContent() {
        contentPanel.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9012 comes from MyGoodsActivity and 1234 from speech recognition.
        if (requestCode == 5678 && resultCode == RESULT_OK) {
            // A missing "title" extra gives 0, which keeps the current button labels while the
            // brand shop category loads.
            if (data != null) {
                String brandId = data.getStringExtra("brand");
                int titleRes = data.getIntExtra("title", 0);
                applyCategoryWithBrand("brandshop", brandId, titleRes);
            }
        } else if (requestCode == 9012 && resultCode == RESULT_OK) {
            // Only page 0 is cancelled and reloaded; reloadPending makes onLoaded show the content
            // right after it.
            reloadPending = true;
            pageLoaders[0].cancelLoading();
            startLoading();
        } else if (requestCode == 1234 && resultCode == RESULT_OK) {
            // Speech results are ordered by confidence, so the first one becomes the search
            // keyword.
            ArrayList results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (results != null && results.size() > 0) {
                String keyword = (String) results.get(0);
                showTitlePanel();
                clearKeyword();
                startSearch(keyword);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the base handling first, then resets the market-wide singletons: detail caches,
        // goods, loader, notices, autocomplete items, search history and my goods.
        super.onBackPressed();
        AppDetailLoader.getInstance().clearCache();
        GoodsDetailLoader.getInstance().clearCache();
        GoodsManager.getInstance().clear();
        MarketLoader.getInstance().clear();
        NoticeManager.getInstance().reset();
        AutoCompleteAdapter.getInstance(this).clearItems();
        SearchHistoryManager.getInstance().close();
        MarketManager.getMyGoods().reset();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                try {
                    startActivityForResult(new Intent(this, MyGoodsActivity.class), 9012);
                } catch (Exception e) {
                }
                break;
            case R.id.search:
                // Opens the search bar with only the voice button visible, then focuses the input
                // before asking for the soft keyboard.
                titlePanel.setVisibility(View.GONE);
                searchPanel.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                keywordInput.requestFocus();
                ((InputMethodManager) getSystemService("input_method"))
                        .showSoftInput(keywordInput, 0);
                break;
            case R.id.clear:
                clearKeyword();
                break;
            case R.id.submit:
                // The text is read before clearKeyword empties the input.
                String keyword = keywordInput.getText().toString();
                showTitlePanel();
                clearKeyword();
                startSearch(keyword);
                break;
            case R.id.voice:
                // Requests the free_form language model; results come back to onActivityResult
                // with 1234, and an exception from starting it, such as no app handling the
                // action, is ignored.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                try {
                    startActivityForResult(intent, 1234);
                } catch (Exception e) {
                }
                break;
            case R.id.category:
                pager.setCurrentItem(0, true);
                break;
            case R.id.robot:
                // Lists robotEntries through robotAdapter; CategoryDialogListener receives the
                // chosen item.
                ChoiceDialogBuilder builder = new ChoiceDialogBuilder(this);
                builder.setTitle(R.string.builtin_market_select_robot);
                builder.setIcon(R.drawable.market_ic_title);
                builder.setStyle(3);
                builder.setAdapter(robotAdapter, new CategoryDialogListener(this));
                builder.create().show();
                break;
            case R.id.network_setting:
                NetworkUtils.openWifiSettings(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.market_apps_workspace);
        // Page 0 uses SearchAppListManager and pages 1 and 2 a plain AppListManager; all three
        // must exist before onResume calls startLoading.
        pageLoaders[0] = new SearchAppListManager(this, 0);
        for (int i = 1; i < 3; i++) {
            pageLoaders[i] = new AppListManager(this, i);
        }
        android.support.v4.app.FragmentPagerAdapter adapter = new AppsPagerAdapter(getSupportFragmentManager(), getResources());
        bindViews(adapter);
        registrationPanel = findViewById(R.id.registration);
        addButton = (ImageButton) findViewById(R.id.add);
        fakeCategoryButton = (Button) findViewById(R.id.fake_category);
        fakeRobotButton = (Button) findViewById(R.id.fake_robot);
        categoryButton = (Button) findViewById(R.id.category);
        robotButton = (Button) findViewById(R.id.robot);
        addButton.setOnClickListener(this);
        categoryButton.setOnClickListener(this);
        robotButton.setOnClickListener(this);
        tabStrip.setOnPageChangeListener(new AppsPageChangeListener(this));
        SmartApplication app = (SmartApplication) getApplication();
        ArrayList<RobotDescriptor> robots = app.getRobotRegistry().getRobots();
        QueryParams params = MarketManager.getParams();
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's robot id becomes the params category, which findEntry uses below to
            // pick the selected robot.
            params.setCategory(intent.getStringExtra("roboid.intent.extra.ROBOT_ID"));
            params.setKeyword(intent.getStringExtra("roboid.intent.extra.ROBOT_COMPONENT"));
        }
        TelephonyManager phoneManager = (TelephonyManager) getSystemService("phone");
        String country = phoneManager.getNetworkCountryIso();
        // The network country code is replaced by "CN" when FeatureFlags.isSupported(), then
        // upper-cased, e.g. "us" to "US"; a null code skips setCountry.
        if (FeatureFlags.isSupported()) {
            country = "CN";
        }
        if (country != null) {
            country = country.toUpperCase();
            params.setCountry(country);
        }
        Configuration config = getResources().getConfiguration();
        String language = config.locale.getLanguage();
        if (language != null) {
            String lowerCase = language.toLowerCase();
            // Chinese is qualified by region, e.g. "zh-CN" or "zh-TW".
            if (lowerCase.equals("zh")) {
                country = config.locale.getCountry();
                if (country != null) {
                    lowerCase = lowerCase + "-" + country.toUpperCase();
                }
            }
            params.setLanguage(lowerCase);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored filter defaults to "system", which takes params.getLanguage(); any other
        // stored value is used as the filter itself.
        String preferredLanguage = prefs.getString("preferences_market_language_filter", "system");
        params.setExtra(preferredLanguage);
        if (preferredLanguage.equals("system")) {
            languageFilter = params.getLanguage();
        } else {
            languageFilter = preferredLanguage;
        }
        robotEntries.add(new RobotEntry("all", R.string.builtin_market_all_robots, 0));
        for (RobotDescriptor descriptor : robots) {
            robotEntries.add(new RobotEntry(descriptor.getBasePackage(),
                    descriptor.getNameResId(),
                    descriptor.getIconResId()));
        }
        robotAdapter = new MarketItemAdapter(this, robotEntries);
        // The real and fake robot buttons both show the chosen entry's name, and both category
        // buttons start on the "all" label.
        RobotEntry currentRobot = findEntry(MarketManager.getParams().getCategory());
        selectedRobot = currentRobot.id;
        fakeRobotButton.setText(currentRobot.name);
        robotButton.setText(currentRobot.name);
        fakeCategoryButton.setText(R.string.builtin_market_category_all);
        categoryButton.setText(R.string.builtin_market_category_all);
        // Starts on the "page" extra, or on page 2, the same page the filter changes return to.
        pager.setCurrentItem(intent == null ? 2 : intent.getIntExtra("page", 2));
        // Creates the cookie sync manager before CookieManager is used, then drops expired
        // cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeExpiredCookie();
        RuntimeState state = app.getRuntimeState();
        // Unless the runtime request state is 11, marks the runtime as running and calls
        // disconnect(false) on the robot state receiver.
        if (state.getRequestState() != 11) {
            state.setRunning(true);
            app.getRobotStateReceiver().disconnect(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from unregisterReceiver, e.g. when the receiver isn't registered, is
        // ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so connectivity broadcasts
        // arrive only while the activity is resumed.
        if (refreshOnResume) {
            startLoading();
        }
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
}
