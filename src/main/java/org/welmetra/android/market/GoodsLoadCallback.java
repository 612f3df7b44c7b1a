/*
 * Receives the outcome of a goods detail load: either the loaded item or an error code.
 */
package org.welmetra.android.market;

interface GoodsLoadCallback {

	void onLoaded(GoodsItem item);

	void onLoadError(int error);

}
