/*
 * Fills each goods grid cell from a GoodsItem. getView inflates a new cell or reuses a recycled
 * one, and caches the cell's child views in a GoodsViewHolder tag. It then sets a numbered title
 * (position 0 reads "1. title"), the provider, a price label and an image request built from the
 * item's id and summary.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.ImageLoader;

final class GoodsAdapter extends ArrayAdapter<GoodsItem> {
	
	private final LayoutInflater inflator;
	private final ImageLoader imageLoader;
	/**
	 * nf1 follows the device locale and nf2 is always US. Both drop fraction digits below, so 25
	 * in the US format shows as $25, not $25.00.
	 */
	private final NumberFormat nf1, nf2;
	
	public GoodsAdapter(Context context, ArrayList items) {
		super(context, 0, items);
		this.inflator = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context.getApplicationContext(),
				R.drawable.market_ic_goods_default);
		nf1 = NumberFormat.getCurrencyInstance();
		nf2 = NumberFormat.getCurrencyInstance(Locale.US);
		nf1.setMaximumFractionDigits(0);
		nf2.setMaximumFractionDigits(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.market_goods_item, parent, false);
			holder = new GoodsViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.provider = (TextView)convertView.findViewById(R.id.provider);
			holder.price = (TextView)convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			// Reuse an existing view
			holder = (GoodsViewHolder)convertView.getTag();
		}
		
		// Show the details of the goods at given position
		GoodsItem item = getItem(position);
		if (item != null) {
			holder.title.setText(new StringBuilder()
					.append(position + 1)
					.append(". ")
					.append(item.title)
					.toString());
			holder.provider.setText(item.provider);
			// Without a price2 value (order below zero), priority 0 reads as free. A positive
			// weight shows the truncated product in local currency, e.g. 200 times 0.75 gives 150.
			// Otherwise a positive priority shows in US dollars.
			if (item.order < 0) {
				if (item.priority == 0) {
					holder.price.setText(R.string.builtin_market_free);
				} else if (item.weight > 0) {
					int salePrice = (int)((float)item.priority * item.weight);
					holder.price.setText(nf1.format(salePrice));
				} else if (item.priority > 0) {
					holder.price.setText(nf2.format(item.priority));
				}
			} else {
				// A price2 of zero reads as free; a higher one is shown in local currency.
				if (item.order == 0) {
					holder.price.setText(R.string.builtin_market_free);
				} else if (item.order > 0) {
					holder.price.setText(nf1.format(item.order));
				}
			}
			imageLoader.display("http://www.goodsstore.example/repository/goods/"
					+ item.id + "/" + item.summary, holder.image);
		}
		
		return convertView;
	}
	
}
