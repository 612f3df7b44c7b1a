/*
 * Supplies a pager with six pages of goods, one per title read from resources; each page is a grid
 * fragment built on the adapter of the holder at the same index. The count comes from the titles,
 * so holders needs at least six entries or getItem fails.
 */
package org.welmetra.android.market;

import android.content.res.Resources;

import org.welmetra.android.launcher.R;

final class GoodsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

	private final String titles[];
	private final AppListHolder holders[];
	
	GoodsPagerAdapter(android.support.v4.app.FragmentManager fm, Resources resources, AppListHolder[] holders) {
		super(fm);
		this.holders = holders;
		titles = new String[6];
		titles[0] = resources.getString(R.string.builtin_market_goods_top_new);
		titles[1] = resources.getString(R.string.builtin_market_goods_top_all);
		titles[2] = resources.getString(R.string.builtin_market_goods_package);
		titles[3] = resources.getString(R.string.builtin_market_goods_robot);
		titles[4] = resources.getString(R.string.builtin_market_goods_book);
		titles[5] = resources.getString(R.string.builtin_market_goods_etc);
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		// The pager calls this only when it has no fragment for this position yet.
		return GoodsGridFragment.newInstance(holders[position].getAdapter());
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
