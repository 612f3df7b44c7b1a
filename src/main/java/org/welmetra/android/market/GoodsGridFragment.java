/*
 * Shows one page of goods in a grid backed by the GoodsAdapter passed to newInstance, with an
 * empty view when the adapter has no items. Tapping an item opens GoodsDetailActivity for that
 * item's id.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import org.welmetra.android.launcher.R;

public final class GoodsGridFragment extends android.support.v4.app.Fragment
implements AdapterView.OnItemClickListener {

	private GoodsAdapter adapter;
	
	static GoodsGridFragment newInstance(GoodsAdapter adapter) {
		GoodsGridFragment fragment = new GoodsGridFragment();
		fragment.setAdapter(adapter);
		return fragment;
	}
	
	private void setAdapter(GoodsAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle state) {
		View view = inflator.inflate(R.layout.market_goods_page, container, false);
		final GridView grid = (GridView)view.findViewById(R.id.items);
		View empty = view.findViewById(R.id.empty);
		grid.setOnItemClickListener(this);
		// The scroll listener attached here has empty callbacks.
		grid.setOnScrollListener(new GoodsScrollListener(this));
		grid.setAdapter(adapter);
		// This goods list is empty when no goods can be loaded
		grid.setEmptyView(empty);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
    	// The given goods is selected
		GoodsItem goods = adapter.getItem(position);
		// The detail screen receives only the id, under the "id" extra. Any exception from
		// startActivity is swallowed, so a failed launch does nothing.
		Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
		intent.putExtra("id", goods.id);
		try {
			startActivity(intent);
		} catch (Exception e) { }
	}

}
