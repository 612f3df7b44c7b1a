/*
 * Handles one device reported by the BLE scan, on whatever thread controller.post runs it. While
 * the status is 3 and findRobot(3, name) matches, it stops scanning, selects the robot already
 * stored under that address or creates one with an unused name, records its name as the request
 * package and moves the status to 6.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import org.welmetra.android.registry.RobotDescriptor;
import org.welmetra.android.robot.RobotEntry;

class BleDeviceFoundTask implements Runnable {

	final BleScanner scanner;
	private final BluetoothDevice device;

	BleDeviceFoundTask(BleScanner parent, BluetoothDevice device) {
		scanner = parent;
		this.device = device;
	}

	@Override
	public void run() {
		if (device != null) {
			Log.v("WelmeTra", "[BLEHandler] RUN BluetoothDevice.ACTION_FOUND: " + scanner.controller.getStatus());

			// Checked again because the status may have changed between the scan callback posting
			// this task and the task running.
			if (scanner.controller.getStatus() == 3) {
				Log.v("WelmeTra", "[BLEHandler] RUN BluetoothDevice.ACTION_FOUND: check valid device " + device.getName());

				// Check robot's name
				RobotDescriptor descriptor = scanner.robotFactory.findRobot(3, device.getName());
				if (descriptor != null) {
					Log.v("WelmeTra", "[BLEHandler] Valid device found");

					// Stop discovering
					scanner.controller.stopScanning();

					RobotEntry robot = scanner.robots.getRobotByAddress(device.getAddress());
					if (robot != null) {
						Log.v("WelmeTra", "[BLEHandler] Robot exists");

						scanner.robots.setSelectedRobot(robot);
						scanner.robots.setRequestPackage(robot.getName());

						scanner.controller.setStatus(6);
					} else {
						String name = "";
						try {
							name = scanner.application.getString(descriptor.getShortNameResId());
						} catch (Exception ignored) {
						}
						robot = scanner.robots.getRobotByName(name);
						if (robot != null) {
							// Robot name is in used
							for (int i = 2;; ++i) {
								String name2 = name + i;
								robot = scanner.robots.getRobotByName(name2);
								if (robot == null) {
									name = name2;
									break;
								}
							}

							robot = RobotEntry.create(scanner.robotFactory, descriptor, name, device.getAddress());
						} else {
							robot = RobotEntry.create(scanner.robotFactory, descriptor, name, device.getAddress());
						}

						scanner.robots.setSelectedRobot(robot);
						scanner.robots.setRequestPackage(robot.getName());

						scanner.controller.setStatus(6);
					}
				}
			}
		}
	}

}
