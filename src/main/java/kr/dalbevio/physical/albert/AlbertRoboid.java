/*
 * Maps Albert packets to and from 23 registry channels, each backed by an int array whose position
 * is fixed by the constructor. isValid decodes a packet through native n1 into channels 11 to 20
 * and 22, and onReceived reports them. isSendable decodes a packet through n2 into channels 0 to
 * 10 and 21, and onSent reports those. buildFrame encodes the output arrays with n3. inputFlags
 * and outputFlags tell each report which optional channels the matching decode filled, and
 * pendingFlags carries attach-time resends to the next buildFrame.
 */
package kr.dalbevio.physical.albert;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;

import org.welmetra.android.robot.RoboidPeripheralRegistry;

final class AlbertRoboid extends RoboidPeripheralRegistry {
	static {
		// Loaded once with the class for n1, n2 and n3.
		System.loadLibrary("albert");
	}
	
	private native int n1(byte[] packet, int[] leftProximity, int[] rightProximity, int[] acceleration, int[] position, int[] orientation, int[] light, int[] temperature, int[] battery, int[] frontOid, int[] backOid);
	private native int n2(byte[] packet, int[] speaker, int[] volume, int[] lip, int[] leftWheel, int[] rightWheel, int[] leftEye, int[] rightEye, int[] bodyLed, int[] buzzer, int[] frontLed, int[] padSize);
	private native void n3(byte[] packet, int flags, int[] speaker, int[] volume, int[] lip, int[] leftWheel, int[] rightWheel, int[] leftEye, int[] rightEye, int[] bodyLed, int[] buzzer, int[] frontLed, int[] padSize);
	
	private final int[][] values = new int[23][];
	private final int[][] outputs = new int[12][];
	private final byte[] packetBuf = new byte[990];
	
	private boolean speakerEnabled;
	private int pendingFlags;
	private int inputFlags;
	private int outputFlags;
	
	/**
	 * The order of the addChannel calls sets the indices the other methods hard-code: Speaker 0 to
	 * PadSize 10, LeftProximity 11 to BackOID 20, Note 21 and SignalStrength 22. Only channels 0
	 * to 10 and Note keep output arrays, with Note at outputs[11], so reordering these calls
	 * breaks every index elsewhere.
	 */
	AlbertRoboid() {
		super(23, 2097152);
		int index2 = 0 + 1;
		MotorChannel channel;
		int valueIndex = 0;
		int outputIndex = 0;
		// Speaker takes index 0 directly and holds 480 values; index2 numbers the other channels
		// from 1.
		channel = addChannel(0, 1, 2097152, "Speaker", 4, 480, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097153, "Volume", 4, 1, Integer.valueOf(100));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097154, "Lip", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097155, "LeftWheel", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097156, "RightWheel", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097157, "LeftEye", 4, 3, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097158, "RightEye", 4, 3, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		// Ids are not in index order: BodyLED and FrontLED use 2097171 and 2097172, so
		// onChannelAttached must match by id and not by an offset from the index.
		channel = addChannel(index2++, 1, 2097171, "BodyLED", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 1, 2097159, "Buzzer", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 2, 2097172, "FrontLED", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 2, 2097160, "PadSize", 4, 2, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		// From here on, channels store values only, with no output array.
		channel = addChannel(index2++, 0, 2097161, "LeftProximity", 4, 4, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097162, "RightProximity", 4, 4, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097163, "Acceleration", 4, 3, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097164, "Position", 4, 2, Integer.valueOf(-1));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097165, "Orientation", 4, 1, Integer.valueOf(-200));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097166, "Light", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097167, "Temperature", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 0, 2097168, "Battery", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 3, 2097169, "FrontOID", 4, 1, Integer.valueOf(-1));
		values[valueIndex++] = (int[])getValues(channel);
		
		channel = addChannel(index2++, 3, 2097170, "BackOID", 4, 1, Integer.valueOf(-1));
		values[valueIndex++] = (int[])getValues(channel);
		
		// Added after the sensors, Note takes values index 21 and outputs index 11.
		channel = addChannel(index2++, 2, 2097173, "Note", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
		outputs[outputIndex++] = (int[])getOutputs(channel);
		
		channel = addChannel(index2++, 0, 2097174, "SignalStrength", 4, 1, Integer.valueOf(0));
		values[valueIndex++] = (int[])getValues(channel);
	}

	@Override
	protected void onChannelAttached(MotorChannel channel) {
		// Attaching a channel marks its data for resending: bit 1 PadSize, 2 FrontLED, 4 Speaker,
		// 8 Note. The next buildFrame consumes the bits.
		switch (channel.getId()) {
		case 2097152:
			speakerEnabled = false;
			pendingFlags |= 4;
			break;
		case 2097160:
			pendingFlags |= 1;
			break;
		case 2097172:
			pendingFlags |= 2;
			break;
		case 2097173:
			pendingFlags |= 8;
		}
	}

	/**
	 * Channels 11 to 18 and SignalStrength 22 are reported every time, 22 even when the last
	 * packet was too short to update it. FrontOID and BackOID are reported only when isValid's
	 * inputFlags marks them.
	 */
	@Override
	protected void onReceived(DataListener sink, long timeNs) {
		MotorChannel[] channels = this.channels;
		int[][] sensorValues = this.values;
		for (int i = 11; i < 19; i++) {
			sink.onDataReceived(channels[i], sensorValues[i], timeNs);
		}
		
		if ((inputFlags & 0x2) != 0) {
			sink.onDataReceived(channels[19], sensorValues[19], timeNs);
		}
		
		if ((inputFlags & 0x1) != 0) {
			sink.onDataReceived(channels[20], sensorValues[20], timeNs);
		}
		
		sink.onDataReceived(channels[22], sensorValues[22], timeNs);
	}

	/**
	 * Packets under 33 bytes are rejected before any value changes. n1 writes while inputLock is
	 * held, and markChanged runs after the lock is released.
	 */
	@Override
	protected boolean isValid(byte[] sensor) {
		if ((sensor == null) || (sensor.length < 33)) {
			return false;
		}
		
		synchronized (inputLock) {
			int[][] sensorValues = this.values;
			
			// inputFlags bit 2 covers FrontOID (19) and bit 1 BackOID (20). onReceived reads
			// the same bits.
			inputFlags = n1(sensor, sensorValues[11], sensorValues[12], sensorValues[13], sensorValues[14], sensorValues[15], sensorValues[16], sensorValues[17], sensorValues[18], sensorValues[19], sensorValues[20]);
		}
		
		for (int i = 11; i < 19; i++) {
			markChanged(i);
		}
		
		if ((inputFlags & 0x2) != 0) {
			markChanged(19);
		}
		
		if ((inputFlags & 0x1) != 0) {
			markChanged(20);
		}
		
		// Signal strength needs at least 42 bytes and keeps the byte's sign, so 0xC4 is stored as
		// -60, not 196.
		if (sensor.length > 41) {
			values[22][0] = sensor[41];
			markChanged(22);
		}
		
		return true;
	}

	@Override
	protected byte[] buildFrame() {
		byte[] pkt = packetBuf;
		
		// pendingFlags is cleared inside the lock after use, so each attach causes one resend. Bit
		// 8 adds the Note byte at index 989 and sets bit 0 of byte 2, the layout
		// isSendable reads. The returned array is reused.
		synchronized (outputLock) {
			int[][] outolets = this.outputs;
			
			// pendingFlags goes to n3 together with outputs 0 to 10; Note, at outputs[11], is
			// added in Java below.
			n3(pkt, pendingFlags, outolets[0], outolets[1], outolets[2], outolets[3], outolets[4], outolets[5], outolets[6], outolets[7], outolets[8], outolets[9], outolets[10]);
			
			if ((pendingFlags & 8) != 0) {
				pkt[2] |= 1;
				pkt[989] = ((byte) (outolets[11][0] & 0xFF));
			}
			
			pendingFlags = 0;
			return pkt;
		}
	}

	/**
	 * Mirrors isSendable: channels 0 to 8 are always reported, FrontLED 9 on outputFlags bit 2,
	 * PadSize 10 on bit 1 and Note 21 on bit 8. It reports the values arrays decoded from the
	 * packet, not the outputs.
	 */
	@Override
	protected void onSent(DataListener sink, long timeNs) {
		MotorChannel[] channels = this.channels;
		int[][] sensorValues = this.values;
		int i;
		for (i = 0; i < 9; i++) {
			sink.onDataReceived(channels[i], sensorValues[i], timeNs);
		}
		
		if ((outputFlags & 0x2) != 0) {
			sink.onDataReceived(channels[9], sensorValues[9], timeNs);
		}
		
		if ((outputFlags & 0x1) != 0) {
			sink.onDataReceived(channels[10], sensorValues[10], timeNs);
		}
		
		if ((outputFlags & 8) != 0) {
			sink.onDataReceived(channels[21], sensorValues[21], timeNs);
		}
	}

	/**
	 * Packets under 19 bytes are rejected. n2 decodes into values 0 to 10 while holding inputLock,
	 * the same lock isValid uses, rather than outputLock.
	 */
	@Override
	protected boolean isSendable(byte[] device) {
		if ((device == null) || (device.length < 19)) {
			return false;
		}
		
		synchronized (inputLock) {
			int[][] sensorValues = this.values;
			
			outputFlags = n2(device, sensorValues[0], sensorValues[1], sensorValues[2], sensorValues[3], sensorValues[4], sensorValues[5], sensorValues[6], sensorValues[7], sensorValues[8], sensorValues[9], sensorValues[10]);
		}
		
		
		for (int i = 0; i < 9; i++) {
			markChanged(i);
		}
		
		
		if ((outputFlags & 0x2) != 0) {
			markChanged(9);
		}
		
		if ((outputFlags & 0x1) != 0) {
			markChanged(10);
		}
		
		// The note needs a packet of at least 990 bytes with bit 0 of byte 2 set, and it is stored
		// unsigned, so 0xC8 becomes 200.
		if ((device.length > 989) && ((device[2] & 1) != 0)) {
			values[21][0] = (device[989] & 0xFF);
			// Set when this packet carried a note. onSent sends the Note channel only
			// then.
			outputFlags |= 8;
			markChanged(21);
		}
		
		return true;
	}
}
