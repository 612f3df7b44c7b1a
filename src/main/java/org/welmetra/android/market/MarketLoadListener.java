/*
 * Callback for a market load: a notice and lists, or an error code.
 */
package org.welmetra.android.market;

import java.util.ArrayList;

interface MarketLoadListener {

	void onLoaded(NoticeItem notice, ArrayList[] lists);

	void onError(int errCode);

}
