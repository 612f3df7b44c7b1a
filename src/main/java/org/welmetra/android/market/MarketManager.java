/*
 * Holds the shared query parameters and the saved-goods store as static singletons that the market
 * code reads through these getters.
 */
package org.welmetra.android.market;

public final class MarketManager {

	private static final QueryParams params = new QueryParams();

	private static final MyGoodsStore myGoods = new MyGoodsStore();

	static QueryParams getParams() {
		return params;
	}

	public static MyGoodsStore getMyGoods() {
		return myGoods;
	}



}
