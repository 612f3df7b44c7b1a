/*
 * onCreate reads the extras, builds the robot list with the "all" entry first and then each robot
 * of the application's registry, and picks the entry whose id matches the "robot" extra. search
 * cancels any pending request and starts a new one with the current keyword, robot id and language
 * filter. onLoaded hands the app results to appResults and shows the content, and onError shows
 * the error state. The robot button opens a choice dialog over the same robot list, and
 * SearchDialogClickListener handles its taps.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.registry.RobotDescriptor;
import org.welmetra.android.widget.ChoiceDialogBuilder;

/**
 * Search results for the "keyword" extra, for the robot of the "robot" extra ("all" when absent)
 * and the language of the "filter" extra. The robot can be changed from a list, and a keyword
 * typed in this page's search bar is searched here.
 */
public final class SearchActivity extends BaseSearchActivity implements SearchResultListener {

	TextView robotNameView;
	String robotId;
	private String keyword;
	private String languageFilter = "all";

	/**
	 * Index 0 is the "all" entry; getRobot falls back to it.
	 */
	private final ArrayList robots = new ArrayList();
	private MarketItemAdapter robotAdapter;
	private AppListManager appResults;
	private final SearchRequestManager searchManager = new SearchRequestManager();

	AppListAdapter getHistoryAt(int index) {
		// Only index 0 has results, the app list; any other index gives null.
		return index == 0 ? appResults.getAdapter() : null;
	}

	RobotEntry getRobot(int which) {
		if (which >= 0 && which < robots.size()) {
			return (RobotEntry) robots.get(which);
		}
		return (RobotEntry) robots.get(0);
	}

	void search() {
		showLoading();
		// Any pending request is cancelled before the new one starts, on each call.
		searchManager.cancel();
		searchManager.search(this, this, keyword, robotId, languageFilter, 0, 100);
	}

	@Override
	protected void loadData() {
		search();
	}

	@Override
	protected void searchFor(String keyword) {
		// A null or empty keyword leaves the current search and title as they are.
		if (keyword == null || keyword.length() == 0)
			return;
		setKeyword(keyword);
		this.keyword = keyword;
		setTitleText(keyword);
		search();
	}

	@Override
	public void onLoaded(ArrayList apps, ArrayList goods) {
		// Only the apps list is shown; goods is not used.
		appResults.setItems(apps);
		showContent();
	}

	@Override
	public void onError(int errorCode) {
		showErrorState(errorCode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.robot) {
			ChoiceDialogBuilder builder = new ChoiceDialogBuilder(this);
			builder.setTitle(R.string.builtin_market_select_robot);
			builder.setIcon(R.drawable.market_ic_title);
			builder.setStyle(3);
			builder.setAdapter(robotAdapter, new SearchDialogClickListener(this));
			builder.create().show();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_search_page);
		appResults = new AppListManager(this, 0);
		setupViews(new SearchPagerAdapter(getSupportFragmentManager(), getResources()));
		setActionBarBackground(R.drawable.market_bg_actionbar_green);

		Intent intent = getIntent();
		keyword = intent.getStringExtra("keyword");
		robotId = intent.getStringExtra("robot");
		// The filter stays "all" unless the extra is present.
		if (intent.hasExtra("filter")) {
			languageFilter = intent.getStringExtra("filter");
		}
		setTitleText(keyword);

		robots.add(new RobotEntry("all", R.string.builtin_market_all_robots, 0));
		ArrayList<RobotDescriptor> descriptors = ((SmartApplication) getApplication())
				.getRobotRegistry().getRobots();
		for (RobotDescriptor descriptor : descriptors) {
			robots.add(new RobotEntry(descriptor.getBasePackage(), descriptor.getNameResId(),
					descriptor.getIconResId()));
		}
		robotAdapter = new MarketItemAdapter(this, robots);
		// An unknown or missing robot gives "all".
		RobotEntry robot = (RobotEntry) robots.get(0);
		// The loop has no break, so if two entries share an id the last one wins; a null robotId
		// matches no entry, because equals(null) is false.
		for (Object entry : robots) {
			if (((RobotEntry) entry).id.equals(robotId)) {
				robot = (RobotEntry) entry;
			}
		}
		// robotId is rewritten to the chosen entry's id, so an unknown extra is searched as "all".
		robotId = robot.id;
		robotNameView = (TextView) findViewById(R.id.robot);
		robotNameView.setText(robot.name);
		robotNameView.setOnClickListener(this);

		// The "page" extra picks the first page shown, 0 when absent.
		pager.setCurrentItem(intent.getIntExtra("page", 0));
	}
}
