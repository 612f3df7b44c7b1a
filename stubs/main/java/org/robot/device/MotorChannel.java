// Stand-in for the robot device-model library (outside code that no registry serves): one
// channel of a device, with its id and two int buffers: values (what the robot reported) and
// outputs (what its users wrote, packed into the next output packet).
package org.robot.device;

public final class MotorChannel {

	final DeviceElement owner;
	private final int id;
	final int initial;
	final int[] values;
	final int[] outputs;
	boolean changed;

	MotorChannel(DeviceElement owner, int id, int length, int initial) {
		this.owner = owner;
		this.id = id;
		this.initial = initial;
		values = new int[length];
		outputs = new int[length];
		java.util.Arrays.fill(outputs, initial);
		reset();
	}

	/** Bit 31 marks a peripheral, bits 20-29 its type, bits 12-19 its id, the low bits the channel. */
	public int getId() {
		return id;
	}

	/** The peripheral id, bits 12-19 of the channel id. */
	public int getPort() {
		return (id & 0xff000) >> 12;
	}

	/** True when the robot reported a value since the last read. */
	public boolean hasNewValue() {
		synchronized (owner.inputLock) {
			return changed;
		}
	}

	public int read() {
		return read(0);
	}

	public int read(int index) {
		synchronized (owner.inputLock) {
			changed = false;
			return values[index];
		}
	}

	public void write(int value) {
		write(0, value);
	}

	public void write(int index, int value) {
		synchronized (owner.outputLock) {
			outputs[index] = value;
		}
		owner.onChannelAttached(this);
	}

	public void write(int[] data) {
		synchronized (owner.outputLock) {
			System.arraycopy(data, 0, outputs, 0, Math.min(data.length, outputs.length));
		}
		owner.onChannelAttached(this);
	}

	void reset() {
		synchronized (owner.inputLock) {
			java.util.Arrays.fill(values, initial);
			changed = false;
		}
	}
}
