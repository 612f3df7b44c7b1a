/*
 * Orders goods by title with the collator GoodsManager keeps for the default locale, following
 * that locale's rules.
 */
package org.welmetra.android.market;

import java.util.Comparator;

class TitleComparator implements Comparator {
	
	public final int compareTitle(GoodsItem a, GoodsItem b) {
		return GoodsManager.collator.compare(a.title, b.title);
	};

	@Override
	public int compare(Object item1, Object item2) {
		return compareTitle((GoodsItem)item1, (GoodsItem)item2);
	}
	
}
