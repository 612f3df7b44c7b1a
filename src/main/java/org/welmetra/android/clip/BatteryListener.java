/*
 * Receives data frames for the controller and reads one unsigned byte at the controller's battery
 * index. It stores that byte as a level rounded to tens and refreshes the connected notification
 * whenever the level is rewritten. A band of five around each stored level keeps small changes
 * from toggling it. Command frames are ignored.
 */
package org.welmetra.android.clip;

import org.welmetra.android.client.IDataCallback;

class BatteryListener extends IDataCallback.Stub {

    final RobotController controller;

    BatteryListener(RobotController controller) {
	super();
	this.controller = controller;
    }

    /**
     * Maps the raw byte to a step of ten using thresholds at 5, 15, up to 95. For example, 47
     * gives 50, 45 gives 40, and anything above 95 gives 100.
     */
    private void updateBatteryLevel(int rawLevel) {
	if (rawLevel > 95) {
	    controller.batteryLevel = 100;
	} else if (rawLevel > 85) {
	    controller.batteryLevel = 90;
	} else if (rawLevel > 75) {
	    controller.batteryLevel = 80;
	} else if (rawLevel > 65) {
	    controller.batteryLevel = 70;
	} else if (rawLevel > 55) {
	    controller.batteryLevel = 60;
	} else if (rawLevel > 45) {
	    controller.batteryLevel = 50;
	} else if (rawLevel > 35) {
	    controller.batteryLevel = 40;
	} else if (rawLevel > 25) {
	    controller.batteryLevel = 30;
	} else if (rawLevel > 15) {
	    controller.batteryLevel = 20;
	} else if (rawLevel > 5) {
	    controller.batteryLevel = 10;
	} else {
	    controller.batteryLevel = 0;
	}

	controller.showNotification(2);
    }

    @Override
    public void sendFrame(int actionId, int value, byte[] data, long timestamp) {
    }

    @Override
    public void sendData(byte[] data, long timestamp) {
	int rawValue = (data[controller.batteryIndex] & 0xFF);

	// With a stored level of 50, a raw 46 leaves it unchanged, 45 drops it to 40, and 56 raises it
	// to 60; 55 stays because it is not above 55. The unset value -1 reaches default, so the first
	// reading always sets a level.
	switch (controller.batteryLevel) {
	case 100:
	    if (rawValue <= 95) {
		updateBatteryLevel(rawValue);
	    }
	    break;
	case 90:
	case 80:
	case 70:
	case 60:
	case 50:
	case 40:
	case 30:
	case 20:
	case 10:
	    if (rawValue <= controller.batteryLevel - 5) {
		updateBatteryLevel(rawValue);
	    } else if (rawValue > controller.batteryLevel + 5) {
		updateBatteryLevel(rawValue);
	    }
	    break;
	case 0:
	    if (rawValue > 5) {
		updateBatteryLevel(rawValue);
	    }
	    break;
	default:
	    updateBatteryLevel(rawValue);
	    break;
	}
    }
}
