package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welmetra.android.util.NetworkUtils;

/**
 * Reloads the market home page when the network comes back after a failed load.
 */
class MarketConnectivityReceiver extends BroadcastReceiver {

	final MarketActivity activity;

	MarketConnectivityReceiver(MarketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.autoRefresh && NetworkUtils.isNetworkConnected(context)) {
			activity.showLoading();
		}
	}

}
