/*
 * Callbacks for a goods catalogue load: success, or a negative error code.
 */
package org.welmetra.android.market;

interface LoadListener {
	public void onLoadFinished();
	public void onLoadFailed(int code);
}
