/*
 * Base class for market screens that have a title bar which switches into a search bar, a tabbed
 * pager, and three exclusive panels for content, loading and errors. setupViews fills every view
 * field, so it must run before any other method here that touches views. Search buttons, the
 * keyboard action, voice results and search callbacks all end in showSearchMode, clearKeyword and
 * searchFor, which saves the keyword and opens SearchActivity. needsRefresh starts true, is set
 * true again by the network error state and false by showLoading; onResume calls the subclass's
 * loadData only while it is true. A connectivity receiver is registered in onResume and
 * unregistered in onPause.
 */
package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.activity.BaseFragmentActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.NetworkUtils;

public abstract class BaseSearchActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private View actionBar;
	private View contentPanel;
	/**
	 * These fields are package-private so SearchTextWatcher can switch the buttons as the text
	 * changes.
	 */
	ImageButton clearButton;
	private View errorPanel;
	private View loadingPanel;
	boolean needsRefresh;
	protected PagerSlidingTabStrip tabStrip;
	private TextView titleView;
	/**
	 * Package-private so the search listeners can read the typed text.
	 */
	SearchTextView searchText;
	protected ViewPager pager;
	private final BroadcastReceiver connectivityReceiver;
	private View titlePanel;
	private View searchPanel;
	private ImageButton searchButton;
	ImageButton submitButton;
	ImageButton voiceButton;

	public BaseSearchActivity() {
		needsRefresh = true;
		connectivityReceiver = new ConnectivityReceiver(this);
	}

	/**
	 * Hides the soft keyboard and goes back from the search bar to the title bar.
	 */
	final void showSearchMode() {

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		titlePanel.setVisibility(View.VISIBLE);
		searchPanel.setVisibility(View.GONE);
	}

	final void clearKeyword() {
		searchText.setText(null);
	}

	protected void setupViews(android.support.v4.app.FragmentPagerAdapter pagerAdapter) {
		actionBar = findViewById(R.id.actionbar);
		titlePanel = findViewById(R.id.title_panel);
		searchPanel = findViewById(R.id.search_panel);
		titleView = (TextView) findViewById(R.id.title);
		searchText = (SearchTextView) findViewById(R.id.keyword);
		searchButton = (ImageButton) findViewById(R.id.search);
		clearButton = (ImageButton) findViewById(R.id.clear);
		submitButton = (ImageButton) findViewById(R.id.submit);
		voiceButton = (ImageButton) findViewById(R.id.voice);
		contentPanel = findViewById(R.id.content_panel);
		loadingPanel = findViewById(R.id.loading_panel);
		errorPanel = findViewById(R.id.error_panel);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(pagerAdapter);
		// The 4dp page margin is converted to pixels for the screen density; at density 2.0 this
		// gives 8 px.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		// The tab strip is bound after the pager has its adapter, so the tabs are built from its
		// page titles.
		tabStrip.setViewPager(pager);

		searchText.setSearchListener(new SearchCallbackAdapter(this));
		searchText
				.setOnEditorActionListener(new SearchEditorActionListener(this));
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		searchButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.network_setting).setOnClickListener(this);
	}

	protected void setTitleText(CharSequence text) {
		titleView.setText(text);
	}

	protected void setActionBarBackground(int resId) {
		actionBar.setBackgroundResource(resId);
	}

	/**
	 * Null or empty text is ignored.
	 */
	protected void setKeyword(String text) {
		if (text != null && text.length() > 0)
			searchText.saveKeyword(text);
	}

	protected void setTitleResource(int resId) {
		titleView.setText(resId);
	}

	/**
	 * Null or empty keywords do nothing. Otherwise the keyword is saved and SearchActivity is
	 * started with it under "keyword", and any launch failure is ignored.
	 */
	protected void searchFor(String keyword) {
		if (keyword == null || keyword.length() == 0)
			return;
		searchText.saveKeyword(keyword);
		try {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("keyword", keyword);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	protected void setKeywordHintColor(int color) {
		searchText.setHintTextColor(color);
	}

	/**
	 * Only code -2 is handled: it shows the error panel and sets needsRefresh, so the next
	 * onResume loads again. Other codes leave the panels as they are.
	 */
	protected void showErrorState(int error) {
		switch (error) {
		case -2:
			needsRefresh = true;
			contentPanel.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
			break;
		}
	}

	protected abstract void loadData();

	protected void showLoading() {
		// Clearing the flag here keeps onResume from starting a second load while this one runs.
		needsRefresh = false;
		contentPanel.setVisibility(View.GONE);
		loadingPanel.setVisibility(View.VISIBLE);
		errorPanel.setVisibility(View.GONE);
	}

	protected void showContent() {
		contentPanel.setVisibility(View.VISIBLE);
		loadingPanel.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1234 is the request code used by the voice button; only the first returned candidate is
		// searched for.
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			ArrayList<String> results = data
					.getStringArrayListExtra("android.speech.extra.RESULTS");
			if (results != null && results.size() > 0) {
				String keyword = results.get(0);
				showSearchMode();
				clearKeyword();
				searchFor(keyword);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.clear:
			clearKeyword();
			break;
		case R.id.search:
			// The field starts empty, so only the voice button is shown, the same state that
			// SearchTextWatcher sets for empty text.
			titlePanel.setVisibility(View.GONE);
			searchPanel.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			voiceButton.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(searchText, 0);
			break;
		case R.id.submit:
			// The text is read before clearKeyword empties the field.
			String keyword = searchText.getText().toString();
			showSearchMode();
			clearKeyword();
			searchFor(keyword);
			break;
		case R.id.voice:
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			try {
				// With no speech recognizer installed the launch fails and the exception is
				// ignored.
				startActivityForResult(intent, 1234);
			} catch (Exception e) {
			}
			break;
		case R.id.network_setting:
			NetworkUtils.openWifiSettings(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Keeps the screen on while any of these screens is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws, and that exception is
			// ignored here.
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh) {
			loadData();
		}
		registerReceiver(connectivityReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
	}
}
