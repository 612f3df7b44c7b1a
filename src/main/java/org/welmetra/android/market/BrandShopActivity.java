/*
 * Shows a fixed grid of brand shops and returns the one the user taps to the calling screen.
 * onCreate builds the grid, the action bar and the two-entry brand list; onItemClick puts the
 * chosen item's brand key and title in the result intent with RESULT_OK and finishes. The back
 * button finishes without setting a result, so the caller gets Android's default cancelled result.
 * The screen is kept on while this window is visible.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.launcher.R;

public final class BrandShopActivity
    extends BasePlainActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridView brandGrid;
    private BrandShopAdapter brandAdapter;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.market_apps_brandshop_page);

        brandGrid = (GridView) findViewById(R.id.items);
        brandGrid.setOnItemClickListener(this);
        // A scroll listener is attached to the grid alongside the item click handler.
        brandGrid.setOnScrollListener(new BrandShopScrollListener(this));

        findViewById(R.id.actionbar).setBackgroundResource(R.drawable.market_bg_actionbar_green);
        ((TextView) findViewById(R.id.title)).setText(R.string.builtin_market_category_brandshop);
        findViewById(R.id.back).setOnClickListener(this);

        // The brand list is fixed here: a brand key, a title string resource and a logo drawable
        // per entry.
        ArrayList<BrandShopItem> brands = new ArrayList<BrandShopItem>();
        brands.add(new BrandShopItem("sktelecom", R.string.builtin_market_brandshop_sktelecom,
                R.drawable.market_brandshop_sktelecom));
        brands.add(new BrandShopItem("genikids", R.string.builtin_market_brandshop_genikids,
                R.drawable.market_brandshop_genikids));
        brandAdapter = new BrandShopAdapter(this, brands);
        brandGrid.setAdapter(brandAdapter);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes the adapter built from the list above, so grid order matches list
        // order.
        BrandShopItem brand = (BrandShopItem) brandAdapter.getItem(position);
        Intent data = new Intent();
        data.putExtra("brand", brand.brand);
        data.putExtra("title", brand.title);
        setResult(RESULT_OK, data);
        finish();
    }
}
