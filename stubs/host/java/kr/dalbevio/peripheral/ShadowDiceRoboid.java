/*
 * Host stand-in for libdice, the native library of DiceRoboid (not in the tree): a Robolectric
 * shadow that reads a dice report (1 flags [2] type [3] id, then signal, temperature, battery,
 * three 16-bit accelerations, fall and value) into the channels' arrays.
 */
package kr.dalbevio.peripheral;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DiceRoboid.class)
public class ShadowDiceRoboid {

	/** The report's flags: bit 2 a fall, bit 1 a value is carried. */
	@Implementation
	protected int n1(byte[] payload, int[] signal, int[] temperature, int[] battery, int[] acceleration, int[] fall,
			int[] value) {
		signal[0] = payload[4] & 0xff;
		temperature[0] = payload[5];
		battery[0] = payload[6] & 0xff;
		for (int i = 0; i < 3; i++) {
			acceleration[i] = (short) ((payload[7 + 2 * i] << 8) | (payload[8 + 2 * i] & 0xff));
		}
		int flags = payload[1] & 3;
		if ((flags & 2) != 0) {
			fall[0] = payload[13] & 0xff;
		}
		if ((flags & 1) != 0) {
			value[0] = payload[14] & 0xff;
		}
		return flags;
	}
}
