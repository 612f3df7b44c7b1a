package org.welmetra.android.market;

import android.content.res.Resources;

import org.welmetra.android.launcher.R;

final class SearchPagerAdapter extends android.support.v4.a.v {
	private final String[] titles;

	SearchPagerAdapter(android.support.v4.a.o fm, Resources resources) {
		super(fm);

		titles = new String[1];
		titles[0] = resources.getString(R.string.builtin_market_apps);
	}

	@Override
	public int b() {
		return titles.length;
	}

	@Override
	public android.support.v4.a.f a(int position) {
		AppListFragment fragment;

		switch (position) {
		case 0:
			fragment = AppListFragment.newInstance(0, R.layout.market_search_apps_page);
			break;
		default:
			fragment = null;
			break;
		}

		return fragment;
	}

	@Override
	public CharSequence c(int position) {
		return titles[position];
	}
}
