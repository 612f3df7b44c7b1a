/*
 * Rebuilds the list activity's robot list whenever a PERIPHERALS_CHANGE broadcast arrives: it
 * reloads from the activity's robot store, sorts with the shared comparator and notifies the
 * adapter, reading and writing the activity's fields directly.
 */
package org.welmetra.android.robot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

class PeripheralChangeReceiver extends BroadcastReceiver
{

    final RobotListActivity activity;

    PeripheralChangeReceiver(RobotListActivity listActivity)
    {
        super();
        activity = listActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if("roboid.intent.action.PERIPHERALS_CHANGE".equals(intent.getAction()))
        {
            // Clearing before refilling drops entries no longer in the store, and sorting must
            // come before notifyDataSetChanged so the adapter shows the sorted order.
            activity.robots.clear();
            activity.robots.addAll(activity.robotStore.getRobots());
            Collections.sort(activity.robots, RobotListActivity.sortComparator);
            activity.adapter.notifyDataSetChanged();
        }
    }
}
