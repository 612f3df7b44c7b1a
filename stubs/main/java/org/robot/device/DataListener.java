// Stand-in for the robot device-model library (outside code that no registry serves): the
// listener that a device tells of new channel data.
package org.robot.device;

public interface DataListener {

	/** data is the channel's int[] buffer; time is in nanoseconds. */
	void onDataReceived(MotorChannel channel, Object data, long time);
}
