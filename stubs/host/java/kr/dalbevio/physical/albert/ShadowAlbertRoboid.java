/*
 * Host stand-in for libalbert, the native library of AlbertRoboid (not in the tree): a Robolectric
 * shadow that reads the 42-byte sensor packet and the 990-byte command packet into the channels'
 * arrays and packs the outputs into the command packet, through NativePackets.
 */
package kr.dalbevio.physical.albert;

import kr.dalbevio.physical.NativePackets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlbertRoboid.class)
public class ShadowAlbertRoboid {
	private final int[] frame = new int[496];

	private static int s16(byte[] b, int i) {
		return (short) ((b[i] << 8) | (b[i + 1] & 0xff));
	}

	/** Returns bit 2 when the packet carried the front OID, bit 1 the back OID. */
	@Implementation
	protected int n1(byte[] packet, int[] leftProximity, int[] rightProximity, int[] acceleration, int[] position,
			int[] orientation, int[] light, int[] temperature, int[] battery, int[] frontOid, int[] backOid) {
		for (int i = 0; i < 4; i++) {
			leftProximity[i] = packet[3 + i] & 0xff;
			rightProximity[i] = packet[7 + i] & 0xff;
		}
		for (int i = 0; i < 3; i++) {
			acceleration[i] = s16(packet, 11 + 2 * i);
		}
		position[0] = NativePackets.s32(packet, 17);
		position[1] = NativePackets.s32(packet, 21);
		orientation[0] = s16(packet, 25);
		light[0] = s16(packet, 27) & 0xffff;
		temperature[0] = packet[29];
		battery[0] = packet[30] & 0xff;
		int flags = 0;
		if (packet.length > 40) {
			if ((packet[2] & 8) != 0) {
				frontOid[0] = NativePackets.s32(packet, 32);
				flags |= 2;
			}
			if ((packet[2] & 4) != 0) {
				backOid[0] = NativePackets.s32(packet, 37);
				flags |= 1;
			}
		}
		return flags;
	}

	/** Returns bit 2 when the packet carried the front LED, bit 1 the pad size. */
	@Implementation
	protected int n2(byte[] packet, int[] speaker, int[] volume, int[] lip, int[] leftWheel, int[] rightWheel,
			int[] leftEye, int[] rightEye, int[] bodyLed, int[] buzzer, int[] frontLed, int[] padSize) {
		int mask = NativePackets.decode(NativePackets.ALBERT, packet, packet.length, frame);
		System.arraycopy(frame, 0, speaker, 0, 480);
		volume[0] = frame[480] + 100;
		lip[0] = frame[481];
		leftWheel[0] = frame[482];
		rightWheel[0] = frame[483];
		System.arraycopy(frame, 484, leftEye, 0, 3);
		System.arraycopy(frame, 487, rightEye, 0, 3);
		bodyLed[0] = frame[490];
		buzzer[0] = frame[491];
		frontLed[0] = frame[492];
		padSize[0] = frame[493];
		padSize[1] = frame[494];
		return ((mask & NativePackets.INDICATOR) != 0 ? 2 : 0) | ((mask & NativePackets.MAP) != 0 ? 1 : 0);
	}

	/** flags: bit 4 with the speaker samples, bit 2 with the front LED, bit 1 with the pad size. */
	@Implementation
	protected void n3(byte[] packet, int flags, int[] speaker, int[] volume, int[] lip, int[] leftWheel,
			int[] rightWheel, int[] leftEye, int[] rightEye, int[] bodyLed, int[] buzzer, int[] frontLed, int[] padSize) {
		System.arraycopy(speaker, 0, frame, 0, 480);
		frame[480] = volume[0] - 100;
		frame[481] = lip[0];
		frame[482] = leftWheel[0];
		frame[483] = rightWheel[0];
		System.arraycopy(leftEye, 0, frame, 484, 3);
		System.arraycopy(rightEye, 0, frame, 487, 3);
		frame[490] = bodyLed[0];
		frame[491] = buzzer[0];
		frame[492] = frontLed[0];
		frame[493] = padSize[0];
		frame[494] = padSize[1];
		int mask = ((flags & 4) != 0 ? NativePackets.AUDIO : 0) | ((flags & 2) != 0 ? NativePackets.INDICATOR : 0)
				| ((flags & 1) != 0 ? NativePackets.MAP : 0);
		NativePackets.encode(NativePackets.ALBERT, frame, mask, packet);
	}
}
