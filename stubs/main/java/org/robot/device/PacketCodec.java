// Stand-in for the robot device-model library (outside code that no registry serves): the client
// side of a robot connection, a session over a root device whose packets the subclass carries.
package org.robot.device;

public abstract class PacketCodec implements DeviceSession {

	private DeviceElement registry;
	private boolean attached;

	/** The root device: the robot's channels and, as its children, its peripherals. */
	protected void setRegistry(DeviceElement registry) {
		this.registry = registry;
	}

	/**
	 * A connection starts: every reported value back to its initial value, so none of an earlier
	 * connection is read; what the users wrote stays, to be sent on this one.
	 */
	protected void onConnecting() {
		attached = false;
		registry.reset();
	}

	/** A state came from the robot: on the first one of a connection every channel is attached to it. */
	public void onStateReceived() {
		if (!attached) {
			attached = true;
			registry.attachAll();
		}
	}

	public void addDataListener(DataListener listener) {
		synchronized (registry.listeners) {
			if (!registry.listeners.contains(listener)) {
				registry.listeners.add(listener);
			}
		}
	}

	public void removeDataListener(DataListener listener) {
		synchronized (registry.listeners) {
			registry.listeners.remove(listener);
		}
	}

	public MotorChannel getChannel(int id) {
		return registry.getChannel(id);
	}
}
