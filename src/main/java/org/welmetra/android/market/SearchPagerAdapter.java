/*
 * Supplies the search pager with one page: an AppListFragment titled with the built-in market apps
 * string.
 */
package org.welmetra.android.market;

import android.content.res.Resources;

import org.welmetra.android.launcher.R;

final class SearchPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	private final String[] titles;

	SearchPagerAdapter(android.support.v4.app.FragmentManager fm, Resources resources) {
		super(fm);

		titles = new String[1];
		titles[0] = resources.getString(R.string.builtin_market_apps);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		AppListFragment fragment;

		switch (position) {
		case 0:
			fragment = AppListFragment.newInstance(0, R.layout.market_search_apps_page);
			break;
		// Any other position gives null; titles has one entry, so getPageTitle accepts only
		// position 0.
		default:
			fragment = null;
			break;
		}

		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
