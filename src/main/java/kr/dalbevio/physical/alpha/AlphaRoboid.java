package kr.dalbevio.physical.alpha;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;

import org.welmetra.android.robot.RoboidPeripheralRegistry;

/**
 * Registry of the 19 alpha channels, ids 1048576 + index, with the Albert ids for the same parts.
 * values 0..8 are Speaker to PadSize, 9..18 LeftProximity to BackOID; outputs 0..8 match values
 * 0..8. The 41-byte sensor packet is the Albert one without signal strength. The 985-byte command
 * packet is the alpha clip block: flag bytes 0 and 1, a spare byte, then the flagged fields.
 */
final class AlphaRoboid extends RoboidPeripheralRegistry {
	private static final String[] NAMES = { "Speaker", "Volume", "Lip", "LeftWheel", "RightWheel", "LeftEye", "RightEye",
			"Buzzer", "PadSize", "LeftProximity", "RightProximity", "Acceleration", "Position", "Orientation", "Light",
			"Temperature", "Battery", "FrontOID", "BackOID" };
	private static final int[] KINDS = { 1, 1, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3 };
	private static final int[] LENGTHS = { 480, 1, 1, 1, 1, 3, 3, 1, 2, 4, 4, 3, 2, 1, 1, 1, 1, 1, 1 };
	private static final int[] INITIALS = { 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -200, 0, 0, 0, -1, -1 };

	private final int[][] values = new int[19][];
	private final int[][] outputs = new int[9][];
	private final byte[] packetBuf = new byte[985];

	// Bit 1 PadSize, bit 4 Speaker: written since the last packet, so the next one carries them.
	private int pendingFlags;
	// Bit 2 FrontOID, bit 1 BackOID: read from the last sensor packet.
	private int inputFlags;
	// Bit 1: the last command packet carried PadSize.
	private int outputFlags;

	AlphaRoboid() {
		super(19, 1048576);
		for (int i = 0; i < 19; i++) {
			MotorChannel channel = addChannel(i, KINDS[i], 1048576 + i, NAMES[i], 4, LENGTHS[i], Integer.valueOf(INITIALS[i]));
			values[i] = (int[]) getValues(channel);
			if (i < 9) {
				outputs[i] = (int[]) getOutputs(channel);
			}
		}
	}

	private static int readInt(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	/** Writes v big-endian at i and returns the index after it. */
	private static int writeInt(byte[] b, int i, int v) {
		b[i++] = (byte) (v >> 24);
		b[i++] = (byte) (v >> 16);
		b[i++] = (byte) (v >> 8);
		b[i++] = (byte) v;
		return i;
	}

	@Override
	protected void onChannelAttached(MotorChannel channel) {
		switch (channel.getId()) {
		case 1048576:
			pendingFlags |= 4;
			break;
		case 1048584:
			pendingFlags |= 1;
		}
	}

	@Override
	protected boolean isValid(byte[] sensor) {
		// Packets under 33 bytes are rejected; the OIDs need all 41.
		if ((sensor == null) || (sensor.length < 33)) {
			return false;
		}
		synchronized (inputLock) {
			int[][] v = values;
			for (int i = 0; i < 4; i++) {
				v[9][i] = sensor[3 + i] & 0xff;
				v[10][i] = sensor[7 + i] & 0xff;
			}
			for (int i = 0; i < 3; i++) {
				v[11][i] = (short) ((sensor[11 + 2 * i] << 8) | (sensor[12 + 2 * i] & 0xff));
			}
			v[12][0] = readInt(sensor, 17);
			v[12][1] = readInt(sensor, 21);
			v[13][0] = (short) ((sensor[25] << 8) | (sensor[26] & 0xff));
			v[14][0] = (sensor[27] & 0xff) << 8 | (sensor[28] & 0xff);
			v[15][0] = sensor[29];
			v[16][0] = sensor[30] & 0xff;
			inputFlags = 0;
			if (sensor.length > 40) {
				if ((sensor[2] & 8) != 0) {
					v[17][0] = readInt(sensor, 32);
					inputFlags |= 2;
				}
				if ((sensor[2] & 4) != 0) {
					v[18][0] = readInt(sensor, 37);
					inputFlags |= 1;
				}
			}
		}
		for (int i = 9; i < 17; i++) {
			markChanged(i);
		}
		if ((inputFlags & 2) != 0) {
			markChanged(17);
		}
		if ((inputFlags & 1) != 0) {
			markChanged(18);
		}
		return true;
	}

	@Override
	protected void onReceived(DataListener sink, long timeNs) {
		for (int i = 9; i < 17; i++) {
			sink.onDataReceived(channels[i], values[i], timeNs);
		}
		if ((inputFlags & 2) != 0) {
			sink.onDataReceived(channels[17], values[17], timeNs);
		}
		if ((inputFlags & 1) != 0) {
			sink.onDataReceived(channels[18], values[18], timeNs);
		}
	}

	@Override
	protected boolean isSendable(byte[] device) {
		// The echo of the robot's command packet; fields a block leaves out read as 0 (Volume 100).
		if ((device == null) || (device.length < 19) || (device[0] & 0x80) == 0) {
			return false;
		}
		synchronized (inputLock) {
			int[][] v = values;
			int flags = device[0];
			int i = 3;
			for (int k = 0; k < 480; k++) {
				v[0][k] = (flags & 0x40) != 0 ? (short) ((device[i++] << 8) | (device[i++] & 0xff)) : 0;
			}
			v[1][0] = (flags & 0x20) != 0 ? (device[i++] & 0xff) << 8 | (device[i++] & 0xff) : 100;
			v[2][0] = (flags & 0x10) != 0 ? device[i++] & 0xff : 0;
			v[3][0] = (flags & 0x08) != 0 ? device[i++] : 0;
			v[4][0] = (flags & 0x04) != 0 ? device[i++] : 0;
			for (int k = 0; k < 3; k++) {
				v[5][k] = (flags & 0x02) != 0 ? device[i++] & 0xff : 0;
			}
			for (int k = 0; k < 3; k++) {
				v[6][k] = (flags & 0x01) != 0 ? device[i++] & 0xff : 0;
			}
			v[7][0] = (device[1] & 0x80) != 0 ? (device[i++] & 0xff) << 8 | (device[i++] & 0xff) : 0;
			outputFlags = 0;
			if ((device[1] & 0x40) != 0 && i + 8 <= device.length) {
				v[8][0] = readInt(device, i);
				v[8][1] = readInt(device, i + 4);
				outputFlags = 1;
			}
		}
		for (int i = 0; i < 8; i++) {
			markChanged(i);
		}
		if (outputFlags != 0) {
			markChanged(8);
		}
		return true;
	}

	@Override
	protected void onSent(DataListener sink, long timeNs) {
		for (int i = 0; i < 8; i++) {
			sink.onDataReceived(channels[i], values[i], timeNs);
		}
		if (outputFlags != 0) {
			sink.onDataReceived(channels[8], values[8], timeNs);
		}
	}

	@Override
	protected byte[] buildFrame() {
		byte[] pkt = packetBuf;
		// Speaker and PadSize go out only in the packet after they were written; the other fields
		// go out every time. The returned array is reused.
		synchronized (outputLock) {
			int[][] o = outputs;
			pkt[0] = (byte) (0xbf | ((pendingFlags & 4) != 0 ? 0x40 : 0));
			pkt[1] = (byte) (0x80 | ((pendingFlags & 1) != 0 ? 0x40 : 0));
			pkt[2] = 0;
			int i = 3;
			if ((pendingFlags & 4) != 0) {
				for (int k = 0; k < 480; k++) {
					pkt[i++] = (byte) (o[0][k] >> 8);
					pkt[i++] = (byte) o[0][k];
				}
			}
			pkt[i++] = (byte) (o[1][0] >> 8);
			pkt[i++] = (byte) o[1][0];
			pkt[i++] = (byte) o[2][0];
			pkt[i++] = (byte) o[3][0];
			pkt[i++] = (byte) o[4][0];
			for (int k = 0; k < 3; k++) {
				pkt[i++] = (byte) o[5][k];
			}
			for (int k = 0; k < 3; k++) {
				pkt[i++] = (byte) o[6][k];
			}
			pkt[i++] = (byte) (o[7][0] >> 8);
			pkt[i++] = (byte) o[7][0];
			if ((pendingFlags & 1) != 0) {
				writeInt(pkt, writeInt(pkt, i, o[8][0]), o[8][1]);
			}
			pendingFlags = 0;
			return pkt;
		}
	}
}
