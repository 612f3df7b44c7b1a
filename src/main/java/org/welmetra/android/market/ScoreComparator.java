/*
 * Orders goods by score, highest first; equal scores compare as 0, so a stable sort keeps their
 * order.
 */
package org.welmetra.android.market;

import java.util.Comparator;

class ScoreComparator implements Comparator {
	
	public final int compareScore(GoodsItem a, GoodsItem b) {
		return (a.score < b.score) ? 1
				: ((a.score > b.score) ? -1 : 0);
	};

	@Override
	public int compare(Object item1, Object item2) {
		return compareScore((GoodsItem)item1, (GoodsItem)item2);
	}
	
}
