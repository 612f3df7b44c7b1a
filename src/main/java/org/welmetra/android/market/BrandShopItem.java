package org.welmetra.android.market;

/**
 * One brand of the brand shop: its id, and its title and image as resource ids.
 */
final class BrandShopItem {

	final String brand;
	final int title;
	final int iconRes;

	BrandShopItem(String brand, int title, int iconRes) {
		this.brand = brand;
		this.title = title;
		this.iconRes = iconRes;
	}

}
