/*
 * Handles a device found by classic Bluetooth discovery. While the status is 3 and findRobot(2,
 * name) matches, it stops scanning and keeps the device in owner.foundDevice. A known address
 * selects that robot, unregisters the scanner's receiver and sets status 6; an unknown one gets a
 * new robot with an unused name, status 5 and a pairing request that PairedCheckTask later
 * resolves.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import org.welmetra.android.registry.RobotDescriptor;
import org.welmetra.android.robot.RobotEntry;

/**
 * DeviceFoundTask
 * 
 */
class DeviceFoundTask implements Runnable {

	final BluetoothScanner owner;
	private final BluetoothDevice device;

	DeviceFoundTask(BluetoothScanner parent, BluetoothDevice device) {
		owner = parent;
		this.device = device;
	}

	@Override
	public void run() {
		if (device != null) {
			Log.v("WelmeTra",
					"[BTHandler] RUN BluetoothDevice.ACTION_FOUND: "
							+ owner.registry.getStatus());

			if (owner.registry.getStatus() == 3) {
				// Check robot's name
				RobotDescriptor descriptor = owner.robotRegistry.findRobot(
						2, device.getName());
				if (descriptor != null) {
					Log.v("WelmeTra", "[BTHandler] Valid device found");

					// Stop discovering
					owner.registry.stopScanning();
					// PairedCheckTask compares a bonded device's address with this one.
					owner.foundDevice = device;

					RobotEntry robot = owner.robotManager.getRobotByAddress(device
							.getAddress());
					if (robot != null) {
						Log.v("WelmeTra", "[BTHandler] Robot exists");

						owner.robotManager.setSelectedRobot(robot);
						owner.robotManager.setRequestPackage(robot
								.getName());

						owner.unregisterReceiver();
						owner.registry.setStatus(6);
					} else {
						String name = "";
						try {
							name = owner.context.getString(descriptor
									.getShortNameResId());
						} catch (Exception ignored) {
						}
						robot = owner.robotManager.getRobotByName(name);
						if (robot != null) {
							// Robot name is in used
							for (int i = 2;; ++i) {
								String name2 = name + i;
								robot = owner.robotManager.getRobotByName(name2);
								if (robot == null) {
									name = name2;
									break;
								}
							}

							robot = RobotEntry.create(owner.robotRegistry, descriptor, name, device.getAddress());
						} else {
							robot = RobotEntry.create(owner.robotRegistry, descriptor, name, device.getAddress());
						}
						owner.robotManager.setSelectedRobot(robot);
						owner.robotManager.setRequestPackage(robot
								.getName());
						owner.registry.setStatus(5);

						// Pairing the device
						if (owner.createBond(device)) {
							Log.v("WelmeTra", "[BTHandler] Pairing...");
						} else {
							Log.v("WelmeTra", "[BTHandler] Pairing failed");
							owner.registry.setStatus(3);
							owner.registry.startScanning();
						}
					}
				}
			}
		}
	}
}
