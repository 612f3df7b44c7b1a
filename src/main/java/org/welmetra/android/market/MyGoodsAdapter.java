/*
 * List adapter for the saved-goods screen: each row shows a checkbox for the item's flagged state,
 * a title, a provider and an icon loaded through ImageLoader. Rows reuse their views through a
 * MyGoodsViewHolder stored in the view tag, and each bind attaches a MyGoodsItemClickListener that
 * toggles the item in the saved store.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.ImageLoader;

final class MyGoodsAdapter extends ArrayAdapter {

	final MyGoodsActivity activity;

	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public MyGoodsAdapter(MyGoodsActivity activity, Context context, ArrayList goods) {
		super(context, 0, goods);
		this.activity = activity;

		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.market_ic_goods_default);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view;
		MyGoodsViewHolder holder;

		// A recycled view already carries its holder in its tag, so inflation and view lookups
		// happen only for new rows.
		if (convertView == null) {
			view = inflater.inflate(R.layout.market_my_goods_item, parent, false);
			holder = new MyGoodsViewHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.icon = (ImageView) view.findViewById(R.id.image);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.provider = (TextView) view.findViewById(R.id.provider);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (MyGoodsViewHolder) view.getTag();
		}

		GoodsItem item = (GoodsItem) getItem(position);
		if (item != null) {
			holder.checkBox.setChecked(item.flagged);
			holder.title.setText(item.title);
			holder.provider.setText(item.provider);
			// The icon URL joins the repository base, the item id and the summary field, which
			// QueryTask fills from the icon attribute; for example id 42 and summary a.png give
			// .../goods/42/a.png.
			StringBuilder url = new StringBuilder("http://www.appstore.example/repository/goods/");
			url.append(item.id);
			url.append('/');
			url.append(item.summary);
			imageLoader.display(url.toString(), holder.icon);
			view.setOnClickListener(new MyGoodsItemClickListener(this, item));
		}

		return view;
	}

}
