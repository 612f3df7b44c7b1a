/*
 * Each instance serves exactly one screen: each constructor sets one activity field and leaves the
 * other null, and onReceive checks which is set.
 */
package org.welmetra.android.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welmetra.android.util.NetworkUtils;

/**
 * Reloads a search page or the app list when the network comes back after a failed load.
 */
class ConnectivityReceiver extends BroadcastReceiver {

	final BaseSearchActivity searchActivity;
	final AppsActivity appsActivity;

	ConnectivityReceiver(BaseSearchActivity activity) {
		this.searchActivity = activity;
		this.appsActivity = null;
	}

	ConnectivityReceiver(AppsActivity activity) {
		this.searchActivity = null;
		this.appsActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a connection a reload would fail again, so the broadcast is ignored.
		if (!NetworkUtils.isNetworkConnected(context))
			return;
		// Reloads only when the activity's own flag asks for it; otherwise a network change leaves
		// the shown data alone.
		if (searchActivity != null && searchActivity.needsRefresh) {
			searchActivity.loadData();
		} else if (appsActivity != null && appsActivity.refreshOnResume) {
			appsActivity.startLoading();
		}
	}

}
