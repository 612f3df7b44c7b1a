package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welmetra.android.util.NetworkUtils;

/**
 * Reloads a detail page when the network comes back after a failed load.
 */
class NetworkChangeReceiver extends BroadcastReceiver {

	final BasePanelActivity activity;

	NetworkChangeReceiver(BasePanelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.needReload && NetworkUtils.isNetworkConnected(context)) {
			activity.loadData();
		}
	}

}
