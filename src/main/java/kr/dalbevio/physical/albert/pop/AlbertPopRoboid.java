package kr.dalbevio.physical.albert.pop;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;

import org.welmetra.android.robot.RoboidPeripheralRegistry;

/**
 * Registry of the 14 Albert Pop channels, with the Albert ids (3145728 + the Albert offset) for
 * the same parts. values 0..8 are Speaker to FrontLED, 9..13 LeftProximity to Battery; outputs
 * 0..8 match values 0..8. The 977-byte command packet is the pop clip block: flag bytes 0 and 1,
 * then the flagged fields. The 13-byte sensor packet holds the proximities at 3 and 4, the
 * acceleration at 5..10, the light at 11 and the battery at 12.
 */
final class AlbertPopRoboid extends RoboidPeripheralRegistry {
	private static final String[] NAMES = { "Speaker", "Volume", "Lip", "LeftWheel", "RightWheel", "LeftEye", "RightEye",
			"Buzzer", "FrontLED", "LeftProximity", "RightProximity", "Acceleration", "Light", "Battery" };
	private static final int[] OFFSETS = { 0, 1, 2, 3, 4, 5, 6, 7, 20, 9, 10, 11, 14, 16 };
	private static final int[] KINDS = { 1, 1, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0 };
	private static final int[] LENGTHS = { 480, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1, 3, 1, 1 };

	private final int[][] values = new int[14][];
	private final int[][] outputs = new int[9][];
	private final byte[] packetBuf = new byte[977];

	// Bit 2 FrontLED, bit 4 Speaker: written since the last packet, so the next one carries them.
	private int pendingFlags;
	// Bit 2: the last command packet carried FrontLED.
	private int outputFlags;

	AlbertPopRoboid() {
		super(14, 3145728);
		for (int i = 0; i < 14; i++) {
			MotorChannel channel = addChannel(i, KINDS[i], 3145728 + OFFSETS[i], NAMES[i], 4, LENGTHS[i], Integer.valueOf(i == 1 ? 100 : 0));
			values[i] = (int[]) getValues(channel);
			if (i < 9) {
				outputs[i] = (int[]) getOutputs(channel);
			}
		}
	}

	@Override
	protected void onChannelAttached(MotorChannel channel) {
		switch (channel.getId()) {
		case 3145728:
			pendingFlags |= 4;
			break;
		case 3145748:
			pendingFlags |= 2;
		}
	}

	@Override
	protected boolean isValid(byte[] sensor) {
		if ((sensor == null) || (sensor.length < 13)) {
			return false;
		}
		synchronized (inputLock) {
			int[][] v = values;
			v[9][0] = sensor[3] & 0xff;
			v[10][0] = sensor[4] & 0xff;
			for (int i = 0; i < 3; i++) {
				v[11][i] = (short) ((sensor[5 + 2 * i] << 8) | (sensor[6 + 2 * i] & 0xff));
			}
			v[12][0] = sensor[11] & 0xff;
			v[13][0] = sensor[12] & 0xff;
		}
		for (int i = 9; i < 14; i++) {
			markChanged(i);
		}
		return true;
	}

	@Override
	protected void onReceived(DataListener sink, long timeNs) {
		for (int i = 9; i < 14; i++) {
			sink.onDataReceived(channels[i], values[i], timeNs);
		}
	}

	@Override
	protected boolean isSendable(byte[] device) {
		// The echo of the robot's command packet; fields a block leaves out read as 0 (Volume 100).
		if ((device == null) || (device.length < 18) || (device[0] & 0x80) == 0) {
			return false;
		}
		synchronized (inputLock) {
			int[][] v = values;
			int flags = device[0];
			int i = 2;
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
			if ((device[1] & 0x40) != 0 && i + 2 <= device.length) {
				// A spare byte goes before the front LED.
				v[8][0] = device[i + 1] & 0xff;
				outputFlags = 2;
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
		// Speaker and FrontLED go out only in the packet after they were written; the other fields
		// go out every time. The returned array is reused.
		synchronized (outputLock) {
			int[][] o = outputs;
			pkt[0] = (byte) (0xbf | ((pendingFlags & 4) != 0 ? 0x40 : 0));
			pkt[1] = (byte) (0x80 | ((pendingFlags & 2) != 0 ? 0x40 : 0));
			int i = 2;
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
			if ((pendingFlags & 2) != 0) {
				pkt[i++] = 0;
				pkt[i] = (byte) o[8][0];
			}
			pendingFlags = 0;
			return pkt;
		}
	}
}
