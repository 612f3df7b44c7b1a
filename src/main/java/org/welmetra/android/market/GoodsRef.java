/*
 * Pair of goods id and category, as kept in the saved goods list.
 */
package org.welmetra.android.market;

public final class GoodsRef {

	public String id;
	public String category;

	GoodsRef(String id, String category) {
		this.id = id;
		this.category = category;
	}

}
