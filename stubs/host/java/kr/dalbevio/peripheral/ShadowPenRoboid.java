/*
 * Host stand-in for libpen, the native library of PenRoboid (not in the tree): a Robolectric
 * shadow that reads a pen report (1 [2] type [3] id, then signal, battery, the 3-byte OID code
 * and the button) into the channels' arrays.
 */
package kr.dalbevio.peripheral;

import kr.dalbevio.physical.NativePackets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PenRoboid.class)
public class ShadowPenRoboid {

	/**
	 * last holds the last OID and button reported; bit 2 of the result: a new OID was read (an
	 * unreadable code keeps the last one), bit 1: the button changed.
	 */
	@Implementation
	protected int n1(byte[] payload, int[] signal, int[] battery, int[] oid, int[] button, int[] last) {
		signal[0] = payload[4] & 0xff;
		battery[0] = payload[5] & 0xff;
		int flags = 0;
		int code = NativePackets.decodeOid(payload[6], payload[7], payload[8]);
		if (code != -2 && code != last[0]) {
			oid[0] = last[0] = code;
			flags |= 2;
		}
		int pressed = payload[9] & 0xff;
		if (pressed != last[1]) {
			button[0] = last[1] = pressed;
			flags |= 1;
		}
		return flags;
	}
}
