/*
 * Handles the delete button on a peripheral row by asking the peripheral manager to disconnect
 * that peripheral by type and id; the list is not changed here.
 */
package org.welmetra.android.robot;

import android.view.View;

class PeripheralDeleteClickListener implements View.OnClickListener {

	final RobotListAdapter adapter;
	private final PeripheralDescriptor peripheral;

	PeripheralDeleteClickListener(RobotListAdapter adapter, PeripheralDescriptor peripheral) {
		this.adapter = adapter;
		this.peripheral = peripheral;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.settings.disconnect(peripheral.getType(), peripheral.getId());
	}
}
