/*
 * Host stand-in for libalbertpophandler, the native library of AlbertPopHandler (not in the
 * tree): a Robolectric shadow that gives each native method a Java body through NativePackets.
 * Command encoders write the command frame of their ChannelManager event and return true.
 */
package kr.dalbevio.physical.albert.pop;

import kr.dalbevio.physical.NativePackets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlbertPopHandler.class)
public class ShadowAlbertPopHandler {
	private final int[] decoded = new int[496];
	private final int[] lastOids = { -2, -2 };

	@Implementation
	protected void n1() {
		java.util.Arrays.fill(decoded, 0);
	}

	@Implementation
	protected boolean n10(byte[] buffer, int left, int right) {
		return NativePackets.command(buffer, 1, left, right) > 0;
	}

	@Implementation
	protected boolean n11(byte[] buffer, int balance) {
		return NativePackets.command(buffer, 2, balance) > 0;
	}

	@Implementation
	protected boolean n12(byte[] output, int balance) {
		return NativePackets.command(output, 3, balance) > 0;
	}

	@Implementation
	protected boolean n13(byte[] output, int slot) {
		return NativePackets.command(output, 4, slot) > 0;
	}

	@Implementation
	protected boolean n14(byte[] input) {
		return NativePackets.command(input, 6, 1, 2) > 0;
	}

	@Implementation
	protected boolean n9(byte[] input) {
		return NativePackets.command(input, 7) > 0;
	}

	@Implementation
	protected boolean n16(byte[] output, int type, int id) {
		return NativePackets.command(output, 8, type, id) > 0;
	}

	@Implementation
	protected boolean n17(byte[] buffer, int type, int id, int flag) {
		return NativePackets.command(buffer, 9, type, id, flag) > 0;
	}

	@Implementation
	protected boolean n8(byte[] input) {
		return NativePackets.command(input, 11) > 0;
	}

	@Implementation
	protected boolean n15(byte[] input) {
		return NativePackets.command(input, NativePackets.TYPE_RESET) > 0;
	}

	@Implementation
	protected boolean n18(byte[] input) {
		return NativePackets.command(input, NativePackets.TYPE_POWER_OFF) > 0;
	}

	/** Sensor report to the 13-byte sensor packet. */
	@Implementation
	protected void n2(byte[] output, byte[] input) {
		NativePackets.sensor(NativePackets.POP, input, output, lastOids);
	}

	/** The tick's values to the 977-byte command packet the observers get. */
	@Implementation
	protected void n3(byte[] output, int[] input) {
		NativePackets.toAlbert(NativePackets.POP, input, decoded);
		NativePackets.encode(NativePackets.POP, decoded, NativePackets.sections(decoded), output);
	}

	/** The values to the 22-byte output frame. */
	@Implementation
	protected void n4(byte[] input, int[] output) {
		NativePackets.output(NativePackets.POP, output, input, 22);
	}

	/** A client's command packet added to the tick's values; bit 0 of the result: audio. */
	@Implementation
	protected int n5(byte[] input, int[] values) {
		int mask = NativePackets.decode(NativePackets.POP, input, input.length, decoded);
		NativePackets.add(NativePackets.POP, decoded, mask, values);
		return mask & NativePackets.AUDIO;
	}

	/** Pop clip block to the command packet. */
	@Implementation
	protected void n6(byte[] output, byte[] input) {
		clip(NativePackets.POP, output, input);
	}

	/** Albert clip block to the command packet. */
	@Implementation
	protected void n19(byte[] output, byte[] input) {
		clip(NativePackets.ALBERT, output, input);
	}

	/** Alpha clip block to the command packet. */
	@Implementation
	protected void n20(byte[] output, byte[] input) {
		clip(NativePackets.ALPHA, output, input);
	}

	private void clip(int model, byte[] packet, byte[] block) {
		int mask = NativePackets.decodeClip(model, block, block.length, decoded);
		NativePackets.encode(NativePackets.POP, decoded, mask, packet);
	}
}
