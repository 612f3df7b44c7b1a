/*
 * Supplies the market pager's four tabs, with titles from string resources: a category page
 * followed by three app-list pages. Position 1 is an AppsPageFragment with index 0, and positions
 * 2 and 3 are AppListFragments with indices 1 and 2 on the same layout, so each list page's index
 * is its position minus one. The count comes from the titles array, so a new page needs both a
 * title and a case in getItem.
 */
package org.welmetra.android.market;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.welmetra.android.launcher.R;

final class AppsPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles = new String[4];

    AppsPagerAdapter(FragmentManager fm, Resources res) {
        super(fm);
        titles[0] = res.getString(R.string.builtin_market_category);
        titles[1] = res.getString(R.string.builtin_market_top_recommendation);
        titles[2] = res.getString(R.string.builtin_market_top_new_free);
        titles[3] = res.getString(R.string.builtin_market_top_free);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0:
                f = new CategoryPageFragment();
                break;
            case 1:
                f = AppsPageFragment.newInstance(0);
                break;
            case 2:
                f = AppListFragment
                        .newInstance(1, R.layout.market_apps_page);
                break;
            case 3:
                f = AppListFragment
                        .newInstance(2, R.layout.market_apps_page);
                break;
            // Positions outside 0 to 3 give null; with a count of 4 the pager does not ask for
            // them.
            default:
                f = null;
        }
        return f;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be 0 to 3, or the array access throws.
        return titles[position];
    }

}
