/*
 * Shows six goods category pages in a pager and forwards searches to SearchActivity. onCreate
 * creates one list holder per page, hands them to the pager adapter and opens the page named by
 * the "page" extra, default 0. loadData asks GoodsManager to load with this activity as listener;
 * onLoadFinished then fills page i with category i and shows the content, while a failure shows
 * the error state.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;

import org.welmetra.android.launcher.R;

public final class GoodsActivity
        extends BaseSearchActivity implements LoadListener {

    /**
     * Exactly six pages; the loops in onCreate and onLoadFinished use the same count of six.
     */
    private AppListHolder[] goodsPages = new AppListHolder[6];

    @Override
    public void onLoadFailed(int errorCode) {
        showErrorState(errorCode);
    }

    @Override
    public void onLoadFinished() {
        for (int i = 0; i < 6; i++) {
            goodsPages[i].setItems(GoodsManager.getInstance().getCategory(i));
        }
        showContent();
    }

    @Override
    protected void searchFor(String keyword) {
        // Null or empty keywords are ignored and nothing is recorded.
        if (keyword == null || keyword.length() == 0) {
            return;
        }

        setKeyword(keyword);

        try {
            Intent intent = new Intent(GoodsActivity.this, SearchActivity.class);
            // The new search opens on page 1 and passes the current market category as the "robot"
            // extra together with the keyword.
            intent.putExtra("page", 1);
            intent.putExtra("robot", MarketManager.getParams().getCategory());
            intent.putExtra("keyword", keyword);
            startActivity(intent);
        } catch (Exception ignored) {
            // No search activity
        }
    }

    @Override
    protected void loadData() {
        showLoading();
        GoodsManager.getInstance().load(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_goods_workspace);
        for (int i = 0; i < 6; i++) {
            goodsPages[i] = new AppListHolder(this);
        }
        setupViews(new GoodsPagerAdapter(getSupportFragmentManager(), getResources(), goodsPages));
        setActionBarBackground(R.drawable.market_bg_actionbar_red);
        setTitleResource(R.string.builtin_market_title_goods);
        setKeywordHintColor(0xff3e3e3e);
        Intent intent = getIntent();
        int page  = 0;
        if (intent != null) {
            page = intent.getIntExtra("page", 0);
        }
        pager.setCurrentItem(page);
    }
}
