/*
 * Adds goods-listing fields parsed from store XML to NoticeItem.
 */
package org.welmetra.android.market;

final class GoodsItem extends NoticeItem {
	
	String model, category2, asEmail, asPhone, asWebpage, brochure;
	int score;
	boolean posting, block, flagged;
	
};
