/*
 * Base screen that switches among content, loading and error panels beneath an action bar with a
 * title, a back button and a network-settings button. findViews must run once the layout is set,
 * before any panel or title method. loadData runs on resume only while needReload is true;
 * showLoading clears it and showError(-2) sets it again. A connectivity receiver is registered on
 * resume and unregistered on pause.
 */
package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.NetworkUtils;

public abstract class BasePanelActivity extends BasePlainActivity implements View.OnClickListener {

	private View actionBar;
	private TextView titleView;
	private View contentPanel;
	private View loadingPanel;
	private View errorPanel;

	private final BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

	boolean needReload = true;

	protected abstract void loadData();

	protected void showTitle(CharSequence title) {
		titleView.setText(title);
	}

	protected void setActionBarBackground(int resid) {
		actionBar.setBackgroundResource(resid);
	}

	protected void findViews() {
		actionBar = findViewById(R.id.actionbar);
		titleView = (TextView) findViewById(R.id.title);
		contentPanel = findViewById(R.id.content_panel);
		loadingPanel = findViewById(R.id.loading_panel);
		errorPanel = findViewById(R.id.error_panel);
		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.network_setting).setOnClickListener(this);
	}

	protected void showTitle(int resid) {
		titleView.setText(resid);
	}

	protected void showLoading() {
		// Cleared as soon as loading starts, so a resume in the middle of a load does not start a
		// second one.
		needReload = false;
		contentPanel.setVisibility(View.GONE);
		loadingPanel.setVisibility(View.VISIBLE);
		errorPanel.setVisibility(View.GONE);
	}

	protected void showError(int errCode) {
		// Only -2 changes anything: it shows the error panel and marks a reload for the next
		// resume, while other codes leave the screen as it was.
		switch(errCode) {
		case -2:
			needReload = true;
			contentPanel.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.GONE);
			errorPanel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	protected void showContent() {
		contentPanel.setVisibility(View.VISIBLE);
		loadingPanel.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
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
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws, so that failure is ignored.
		try { unregisterReceiver(networkReceiver); } catch (Exception e) { /* ignore */ }
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (needReload) loadData();

		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}


}
