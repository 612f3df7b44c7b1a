/*
 * Drives the market home page. onCreate wires the search bar, tabs and section panels, and fills
 * the shared query parameters from intent extras, the network country and the device locale.
 * onResume starts a MarketLoader load when autoRefresh is set, and the loader answers through
 * onLoaded or onError. onLoaded shows a notice banner, which CallbackImageLoader returns through
 * onImageLoaded, plus up to five cards in each of three lists. autoRefresh is cleared when a load
 * starts and is set again only by error -2, so resuming retries after that error but not after a
 * success.
 */
package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.CallbackImageLoader;
import org.welmetra.android.market.image.ImageLoadCallback;
import org.welmetra.android.market.image.ImageLoader;
import org.welmetra.android.util.NetworkUtils;

public final class MarketActivity extends BasePlainActivity implements View.OnClickListener,
		ImageLoadCallback, MarketLoadListener {
	/**
	 * Card width and gap in pixels, computed from dp in onCreate.
	 */
	private int itemWidth, itemMargin;
	private NumberFormat priceFormat, priceFormatUs;
	/**
	 * True on first start. showLoading clears it and error -2 sets it again, and onResume loads
	 * only while it is set.
	 */
	boolean autoRefresh = true;

	// 根元素。
	private View titlePanel, searchPanel;

	// 搜索条。
	SearchTextView keywordView;
	private ImageButton searchButton;
	ImageButton clearButton, submitButton, voiceButton;

	// 标签。
	private Button appsButton, goodsButton;

	// 内容。
	private View contentPanel, loadingPanel, errorPanel;

	// 新闻。
	private View newsPanel;
	private FrameLayout newsView;

	// 推荐软件面板。
	private View recommendPanel;
	private LinearLayout recommendContainer;

	// 最新物品面板。
	private View newGoodsPanel;
	private LinearLayout newGoodsContainer;

	// 最新软件面板。
	private View newAppsPanel;
	private LinearLayout newAppsContainer;

	private LayoutInflater inflater;
	/**
	 * goodsLoader loads the notice banner with a callback; appsLoader and noticeLoader display
	 * straight into their views, with app and goods placeholder drawables. noticeLoader is the one
	 * used for goods card images.
	 */
	private CallbackImageLoader goodsLoader;
	private ImageLoader appsLoader, noticeLoader;
	/**
	 * The last notice received, read by the news click handler; it stays null until a notice
	 * arrives.
	 */
	private NoticeItem notice;

	// 监听器。
	private BroadcastReceiver connectivityReceiver = new MarketConnectivityReceiver(this);

	/**
	 * Builds one app card and writes the install state into the item itself, so installed and
	 * updatable are overwritten each time a card is built.
	 */
	private View createAppItem(ViewGroup container, AppItem item) {
		View view = inflater.inflate(R.layout.market_apps_item, container, false);

		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView providerView = (TextView) view.findViewById(R.id.provider);
		TextView priceView = (TextView) view.findViewById(R.id.price);
		TextView installedView = (TextView) view.findViewById(R.id.installed);
		View grayPanel = view.findViewById(R.id.gray);

		titleView.setText(item.title);
		providerView.setText(item.provider);

		try { // 检查是否已经安装。
			// item.id is used as a package name. A found package marks the item installed, and
			// updatable when its versionCode is below item.version: installed 5 against version 7
			// shows the update label. A missing package throws NameNotFoundException and marks it
			// neither.
			PackageInfo info = getPackageManager().getPackageInfo(item.id, 0);
			item.installed = true;
			item.updatable = (info.versionCode < item.version);
		} catch (PackageManager.NameNotFoundException e) {
			item.installed = false;
			item.updatable = false;
		}

		if (item.updatable) { // 可以升级。
			priceView.setText(R.string.builtin_market_update);
			priceView.setVisibility(View.VISIBLE);
			installedView.setVisibility(View.GONE);
		} else if (item.installed) { // 已经安装。
			installedView.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.GONE);
		} else { // 尚未安装。
			priceView.setVisibility(View.VISIBLE);
			installedView.setVisibility(View.GONE);
		}

		// The gray overlay appears only for installed items that cannot be updated.
		if (item.updatable) { // 可以更新。
			grayPanel.setVisibility(View.GONE);
		} else if (item.installed) { // 已经安装。
			grayPanel.setBackgroundColor(0x20000000);
			grayPanel.setVisibility(View.VISIBLE);
		} else { // 尚未安装。
			grayPanel.setVisibility(View.GONE);
		}

		appsLoader.display("http://www.store.example/repository/apps/" + item.id + "/" + item.icon, iconView);
		view.setOnClickListener(new RecommendClickListener(this, item));
		return view;
	}

	/**
	 * Builds one goods card with the same price rules as the detail page: a negative order uses
	 * priority and weight, order zero is free, and a positive order is formatted directly.
	 */
	private View createGoodsItem(ViewGroup container, GoodsItem item) {
		View view = inflater.inflate(R.layout.market_goods_item, container, false);

		ImageView iconView = (ImageView) view.findViewById(R.id.image);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView providerView = (TextView) view.findViewById(R.id.provider);
		TextView priceView = (TextView) view.findViewById(R.id.price);

		titleView.setText(item.title);
		providerView.setText(item.provider);

		// 设置价格。
		if (item.order < 0) {
			if (item.priority == 0) {
				priceView.setText(R.string.builtin_market_free);
			} else if (item.weight > 0) {
				priceView.setText(priceFormat.format((int) (item.priority * item.weight)));
			} else if (item.priority > 0f) {
				priceView.setText(priceFormatUs.format(item.priority));
			}
		} else if (item.order == 0) {
			priceView.setText(R.string.builtin_market_free);
		} else if (item.order > 0) {
			priceView.setText(priceFormat.format(item.order));
		}

		noticeLoader.display("http://www.store.example/repository/goods/" + item.id + "/" + item.summary, iconView);
		view.setOnClickListener(new GoodsClickListener(this, item));
		return view;
	}

	/**
	 * Closes the keyboard for the keyword field and swaps the search bar back for the title bar.
	 */
	final void hideSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keywordView.getWindowToken(), 0);

		titlePanel.setVisibility(View.VISIBLE);
		searchPanel.setVisibility(View.GONE);
	}

	/**
	 * A null or empty keyword does nothing. Otherwise the keyword is saved to the field's history
	 * and SearchActivity opens with the current category as the robot extra. A failure to start it
	 * is ignored.
	 */
	void startSearch(String keyword) {
		if (keyword == null || keyword.length() == 0) {
			return;
		}

		keywordView.saveKeyword(keyword);

		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("robot", MarketManager.getParams()
					.getCategory());
			intent.putExtra("keyword", keyword);
			startActivity(intent);
		} catch (Exception e) {}
	}

	final void clearSearch() {
		keywordView.setText(null);
	}

	final void showLoading() {
		// autoRefresh is cleared before loading so that a later onResume does not start a second
		// load. Then only the loading panel is shown and MarketLoader is asked for data, with this
		// activity as listener.
		autoRefresh = false;

		// 更新状态。
		contentPanel.setVisibility(View.GONE);
		loadingPanel.setVisibility(View.VISIBLE);
		errorPanel.setVisibility(View.GONE);

		// 进一步加载信息。
		final MarketLoader loader = MarketLoader.getInstance();
		loader.load(this, this);
	}

	@Override
	public void onError(int errorCode) {
		// Only code -2 shows the error panel and re-arms autoRefresh, so that the next onResume
		// retries; other codes change nothing here.
		switch (errorCode) {
		case -2:
			autoRefresh = true;

			// 更新状态。
			contentPanel.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onImageLoaded(int which, ImageView view, Bitmap bitmap) {
		// Scales the banner to the root view's width while keeping its aspect ratio: root width
		// 1080 and a 640x200 bitmap give height 1080*200/640 = 337.
		int width = newsView.getRootView().getWidth();
		int height = width * bitmap.getHeight() / bitmap.getWidth();
		newsView.addView(view, new LinearLayout.LayoutParams(width, height));
		newsPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * items holds three lists by position: 0 recommended apps, 1 new goods, 2 new apps. Each
	 * non-empty list replaces its container's cards with at most its first five, and an empty list
	 * hides its panel.
	 */
	@Override
	public void onLoaded(NoticeItem noticeItem, ArrayList[] items) {
		// 显示新闻。
		if (noticeItem != null) {
			// The notice is kept for the news click. Its image is shown through onImageLoaded,
			// which also reveals the news panel.
			this.notice = noticeItem;
			ImageLoadCallback callback = this;
			CallbackImageLoader loader = this.goodsLoader;
			ImageView view = new ImageView(this);
			loader.display(0, "http://www.store.example/repository/notice/" + noticeItem.summary, view, callback);
		} else {
			newsPanel.setVisibility(View.GONE);
		}

		// 显示推荐软件。
		if (items[0].size() > 0) {
			ArrayList<?> appItems = items[0];
			recommendContainer.removeAllViews();
			int counter = appItems.size();
			// Only the first five are shown. Each card after the first gets itemMargin on its
			// left, so the gap falls only between cards.
			for (int i = 0; i < counter && i < 5; ++i) {
				View view = createAppItem(recommendContainer, (AppItem) appItems.get(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if (i != 0) {
					params.leftMargin = itemMargin;
				}
				recommendContainer.addView(view, params);
			}
			recommendPanel.setVisibility(View.VISIBLE);
		} else {
			recommendPanel.setVisibility(View.GONE);
		}

		// 显示最新物品。
		if (items[1].size() > 0) {
			ArrayList<?> goodsItems = items[1];
			newGoodsContainer.removeAllViews();
			int counter = goodsItems.size();
			for (int i = 0; i < counter && i < 5; ++i) {
				View view = createGoodsItem(newGoodsContainer, (GoodsItem) goodsItems.get(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if (i != 0) {
					params.leftMargin = itemMargin;
				}
				newGoodsContainer.addView(view, params);
			}
			newGoodsPanel.setVisibility(View.VISIBLE);
		} else {
			newGoodsPanel.setVisibility(View.GONE);
		}

		// 显示最新软件。
		if (items[2].size() > 0) {
			ArrayList<?> appItems = items[2];
			newAppsContainer.removeAllViews();
			int counter = appItems.size();
			for (int i = 0; i < counter && i < 5; ++i) {
				View view = createAppItem(newAppsContainer, (AppItem) appItems.get(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if (i != 0) {
					params.leftMargin = itemMargin;
				}
				newAppsContainer.addView(view, params);
			}
			newAppsPanel.setVisibility(View.VISIBLE);
		} else {
			newAppsPanel.setVisibility(View.GONE);
		}

		// 更新状态。
		contentPanel.setVisibility(View.VISIBLE);
		loadingPanel.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1234 is the request code used when speech recognition starts in onClick; the first
		// recognized phrase becomes the search keyword.
		if (requestCode == 1234 && RESULT_OK == resultCode) {
			ArrayList<String> words = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (words != null && words.size() > 0) { // 听写成功！
				hideSearch();
				clearSearch();
				startSearch(words.get(0));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, each market singleton is told to drop its cached data,
		// reset or close.
		super.onBackPressed();

		// 销毁单件对象所占用的资源。
		AppDetailLoader.getInstance().clearCache();
		GoodsDetailLoader.getInstance().clearCache();
		GoodsManager.getInstance().clear();
		MarketLoader.getInstance().clear();
		NoticeManager.getInstance().reset();
		AutoCompleteAdapter.getInstance(this).clearItems();
		SearchHistoryManager.getInstance().close();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search:
			// Opening search swaps the title bar for the search bar, shows only the voice button,
			// and focuses the field with the keyboard up.
			titlePanel.setVisibility(View.GONE);
			searchPanel.setVisibility(View.VISIBLE);

			// 对按钮进行控制。
			clearButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			voiceButton.setVisibility(View.VISIBLE);

			// 获取焦点。
			keywordView.requestFocus();

			// 显示虚拟键盘。
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(keywordView,
					0);
			break;
		case R.id.clear:
			clearSearch();
			break;
		case R.id.submit:
			// The keyword is read before clearSearch empties the field.
			String keyword = keywordView.getText().toString();
			hideSearch();
			clearSearch();
			startSearch(keyword);
			break;
		case R.id.voice:
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			try {
				// The result returns to onActivityResult with code 1234; if no activity handles
				// speech recognition, the thrown exception is ignored.
				startActivityForResult(intent, 1234);
			} catch (Exception e) {}
			break;
		case R.id.apps:
			startActivity(new Intent(this, AppsActivity.class));
			break;
		case R.id.goods:
			startActivity(new Intent(this, GoodsActivity.class));
			break;
		case R.id.network_setting:
			NetworkUtils.openWifiSettings(this);
			break;
		case R.id.news_more:
			try {
				startActivity(new Intent(this, NoticeListActivity.class));
			} catch (Exception e) {}
			break;
		case R.id.news:
			// News clicks do nothing until a notice has been loaded.
			if (notice != null) {
				intent = new Intent(this, NoticeActivity.class);
				intent.putExtra("title", notice.title);
				intent.putExtra("url", notice.url);
				try {
					startActivity(intent);
				} catch (Exception e) {}
			}
			break;
		case R.id.recommend_more:
			intent = new Intent(this, AppsActivity.class);
			intent.putExtra("page", 1);
			try {
				startActivity(intent);
			} catch (Exception e) {}
			break;
		case R.id.new_goods_more:
			intent = new Intent(this, GoodsActivity.class);
			intent.putExtra("page", 0);
			try {
				startActivity(intent);
			} catch (Exception e) {}
			break;
		case R.id.new_apps_more:
			intent = new Intent(this, AppsActivity.class);
			intent.putExtra("page", 2);
			try {
				startActivity(intent);
			} catch (Exception e) {}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.market_page);

		// 解析视图。
		inflater = LayoutInflater.from(this);
		goodsLoader = new CallbackImageLoader(getApplicationContext());
		appsLoader = new ImageLoader(getApplicationContext(), R.drawable.market_ic_apps_default);
		noticeLoader = new ImageLoader(getApplicationContext(), R.drawable.market_ic_goods_default);

		titlePanel = findViewById(R.id.title_panel);
		searchPanel = findViewById(R.id.search_panel);
		keywordView = (SearchTextView) findViewById(R.id.keyword);
		searchButton = (ImageButton) findViewById(R.id.search);
		clearButton = (ImageButton) findViewById(R.id.clear);
		submitButton = (ImageButton) findViewById(R.id.submit);
		voiceButton = (ImageButton) findViewById(R.id.voice);

		// 标签。
		appsButton = (Button) findViewById(R.id.apps);
		goodsButton = (Button) findViewById(R.id.goods);

		// 内容部分。
		contentPanel = findViewById(R.id.content_panel);
		loadingPanel = findViewById(R.id.loading_panel);
		errorPanel = findViewById(R.id.error_panel);

		// 新闻面板。
		newsPanel = findViewById(R.id.news_panel);
		newsView = (FrameLayout) findViewById(R.id.news);

		// 推荐软件。
		recommendPanel = findViewById(R.id.recommend_panel);
		recommendContainer = (LinearLayout) findViewById(R.id.recommend);

		// 最新物品。
		newGoodsPanel = findViewById(R.id.new_goods_panel);
		newGoodsContainer = (LinearLayout) findViewById(R.id.new_goods);

		// 最新软件。
		newAppsPanel = findViewById(R.id.new_apps_panel);
		newAppsContainer = (LinearLayout) findViewById(R.id.new_apps);

		// 初始化搜索栏。
		keywordView.setSearchListener(new MarketActivityListener(this));
		keywordView.setOnEditorActionListener(new SearchEditorListener(this));
		keywordView.addTextChangedListener(new MarketSearchTextWatcher(this));

		// 初始化点击监听。
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		appsButton.setOnClickListener(this);
		goodsButton.setOnClickListener(this);
		newsView.setOnClickListener(this);
		findViewById(R.id.news_more).setOnClickListener(this);
		findViewById(R.id.recommend_more).setOnClickListener(this);
		findViewById(R.id.new_goods_more).setOnClickListener(this);
		findViewById(R.id.new_apps_more).setOnClickListener(this);
		findViewById(R.id.network_setting).setOnClickListener(this);

		// 解析并设置参数。
		Intent intent = getIntent();
		// These parameters live in the shared MarketManager object, and startSearch later reads
		// the category from it.
		QueryParams params = MarketManager.getParams();
		if (intent != null) { // 有可能从其余 Activity 传递参数。
			// getStringExtra returns null for an absent extra, so category and keyword become null
			// when the caller passes none.
			params.setCategory(intent.getStringExtra("roboid.intent.extra.ROBOT_ID"));
			params.setKeyword(intent.getStringExtra("roboid.intent.extra.ROBOT_COMPONENT"));
		}

		// 尝试获取当前国家码的大写形式。
		String country = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.getNetworkCountryIso();
		if (country != null) {
			// The network country is upper-cased, so "us" becomes "US".
			params.setCountry(country.toUpperCase());
		}

		// 尝试获取当前语言的小写形式。若为“中文”，则需继续获取地区代码的大写形式。
		Configuration config = getResources().getConfiguration();
		String language = config.locale.getLanguage();
		if (language != null) {
			// The language is lower-cased, and only Chinese adds a region: zh with TW gives
			// "zh-TW", while English stays "en".
			language = language.toLowerCase();
			if (language.equals("zh")) {
				String region = config.locale.getCountry();
				if (region != null) {
					language += "-" + region.toUpperCase();
				}
			}
			params.setLanguage(language);
		}

		// 初始化 Cookie 同步并清除过期的 Cookie。
		CookieSyncManager.createInstance(this);
		// The cookie sync manager is created before expired cookies are removed.
		CookieManager.getInstance().removeExpiredCookie();

		// 计算列表项的宽度和间距。
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 177 dp and 0.5 dp converted to pixels and cut to ints: at density 2.0 that is a 354 px
		// width with a 1 px gap.
		itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 177, metrics);
		itemMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);

		// 调整格式化。
		priceFormat = NumberFormat.getCurrencyInstance();
		priceFormatUs = NumberFormat.getCurrencyInstance(Locale.US);
		// Prices show whole currency units only.
		priceFormat.setMaximumFractionDigits(0);
		priceFormatUs.setMaximumFractionDigits(0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Unregistering throws if the receiver is not registered; that case is ignored.
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A load runs on resume only while autoRefresh is set: on first start, or after error -2.
		if (autoRefresh) {
			showLoading();
		}

		// Registered on every resume, to match the unregister in onPause.
		registerReceiver(this.connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
