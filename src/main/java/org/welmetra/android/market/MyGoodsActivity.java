package org.welmetra.android.market;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;

/**
 * Lists the goods of the store so that the user can flag the ones they own. A flagged goods is
 * kept in MyGoodsStore, and the caller reloads its recommendations on return. The check box
 * narrows the list to the flagged goods.
 */
public final class MyGoodsActivity extends BasePanelActivity implements LoadListener {

	CheckBox checkBox;
	private final ArrayList goods = new ArrayList();
	private MyGoodsAdapter adapter;

	/**
	 * Shows only the flagged goods when checked, otherwise all goods.
	 */
	void setAllChecked(boolean checked) {
		goods.clear();
		for (Object item : GoodsManager.getInstance().getAllGoods()) {
			if (!checked || ((GoodsItem) item).flagged) {
				goods.add(item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void loadData() {
		showLoading();
		GoodsManager.getInstance().load(this, this);
	}

	@Override
	public void onLoadFinished() {
		MyGoodsStore myGoods = MarketManager.getMyGoods();
		myGoods.load(this);
		for (Object item : GoodsManager.getInstance().getAllGoods()) {
			((GoodsItem) item).flagged = myGoods.containsId(((GoodsItem) item).id);
		}
		setAllChecked(checkBox.isChecked());
		showContent();
	}

	@Override
	public void onLoadFailed(int errorCode) {
		showError(errorCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_my_goods_page);
		findViews();
		setActionBarBackground(R.drawable.market_bg_actionbar_red);
		showTitle(R.string.builtin_market_my_goods);

		checkBox = (CheckBox) findViewById(R.id.my_goods_only);
		checkBox.setOnCheckedChangeListener(new MyGoodsCheckListener(this));
		adapter = new MyGoodsAdapter(this, this, goods);
		((ListView) findViewById(R.id.items)).setAdapter(adapter);
		setResult(RESULT_OK);
	}
}
