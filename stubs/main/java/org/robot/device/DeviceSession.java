// Stand-in for the robot device-model library (outside code that no registry serves): a
// connected robot as its users see it, its category and its channels.
package org.robot.device;

public interface DeviceSession extends Device {

	/** The robot's category, e.g. "kr.dalbevio.physical.albert". */
	String getCategory();
}
