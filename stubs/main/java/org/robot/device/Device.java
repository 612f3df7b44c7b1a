// Stand-in for the robot device-model library (outside code that no registry serves): one device
// of the model, a robot or an attached peripheral, that answers for its channels by id.
package org.robot.device;

public interface Device {

	/** The channel with this full 32-bit id, or null. */
	MotorChannel getChannel(int id);
}
