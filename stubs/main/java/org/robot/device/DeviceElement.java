// Stand-in for the robot device-model library (outside code that no registry serves): a device
// built of channels, with the child devices added to it. Subclasses parse the robot's packets into
// the channels' values, tell the listeners, and pack the channels' outputs into the output packet.
package org.robot.device;

import java.util.ArrayList;

public abstract class DeviceElement implements Device {

	/** Channels by index, in the order of addChannel. */
	protected final MotorChannel[] channels;
	/** Listeners told of new data; child devices share their parent's list. */
	protected ArrayList<DataListener> listeners = new ArrayList<DataListener>();
	/** Held while values are parsed and read. */
	protected final Object inputLock = new Object();
	/** Held while outputs are written and packed. */
	protected final Object outputLock = new Object();
	private final ArrayList<DeviceElement> children = new ArrayList<DeviceElement>();
	private int baseId;

	protected DeviceElement(int channelCount) {
		channels = new MotorChannel[channelCount];
	}

	protected DeviceElement(int channelCount, int baseId) {
		this(channelCount);
		this.baseId = baseId;
	}

	/** The first id of this device's block of 4096 channel ids. */
	protected void setBaseId(int baseId) {
		this.baseId = baseId;
	}

	/**
	 * Creates channel index. kind is 0 sensor, 1 effector, 2 command or 3 event; name and
	 * dataType (4, int) describe it: every channel keeps int buffers of length elements that
	 * start at initial.
	 */
	protected MotorChannel addChannel(int index, int kind, int id, String name, int dataType, int length, Integer initial) {
		MotorChannel channel = new MotorChannel(this, id, length, initial.intValue());
		channels[index] = channel;
		return channel;
	}

	/** The channel's int[] of reported values. */
	protected Object getValues(MotorChannel channel) {
		return channel.values;
	}

	/** The channel's int[] of written outputs. */
	protected Object getOutputs(MotorChannel channel) {
		return channel.outputs;
	}

	/** Marks channel index as holding a new reported value. */
	protected void markChanged(int index) {
		synchronized (inputLock) {
			channels[index].changed = true;
		}
	}

	/** Called when a channel's output is written, or all channels when a connection starts. */
	protected void onChannelAttached(MotorChannel channel) {
	}

	/** Adds a child device, whose channels are then found here and whose data reach these listeners. */
	public void addDevice(Device device) {
		DeviceElement child = (DeviceElement) device;
		child.listeners = listeners;
		synchronized (children) {
			children.add(child);
		}
	}

	/** Looks the id up in this device's channels, then in the child whose block holds it. */
	protected MotorChannel findChannel(int id) {
		for (MotorChannel channel : channels) {
			if (channel != null && channel.getId() == id) {
				return channel;
			}
		}
		synchronized (children) {
			for (DeviceElement child : children) {
				if (child.baseId == (id & 0xfffff000)) {
					return child.findChannel(id);
				}
			}
		}
		return null;
	}

	public MotorChannel getChannel(int id) {
		return findChannel(id);
	}

	/** Every channel's reported value back to its initial value, in this device and its children. */
	void reset() {
		for (MotorChannel channel : channels) {
			if (channel != null) {
				channel.reset();
			}
		}
		synchronized (children) {
			for (DeviceElement child : children) {
				child.reset();
			}
		}
	}

	/** Every channel attached to a new connection, so the next output packet carries it. */
	void attachAll() {
		for (MotorChannel channel : channels) {
			if (channel != null) {
				onChannelAttached(channel);
			}
		}
		synchronized (children) {
			for (DeviceElement child : children) {
				child.attachAll();
			}
		}
	}
}
