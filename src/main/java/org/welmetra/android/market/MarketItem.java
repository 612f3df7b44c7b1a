/*
 * Minimal record holding an item's id and title as strings.
 */
package org.welmetra.android.market;

class MarketItem {

	String id;

	String title;

}
