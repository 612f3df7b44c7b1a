/*
 * Host stand-in for libalphahandler, the native library of AlphaHandler (not in the tree): a
 * Robolectric shadow that gives each native method a Java body through NativePackets. Command
 * encoders write the command frame of their ChannelManager event and return true.
 */
package kr.dalbevio.physical.alpha;

import kr.dalbevio.physical.NativePackets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlphaHandler.class)
public class ShadowAlphaHandler {
	private final int[] decoded = new int[496];
	/** Last OIDs reported to the clients; -2 before the first. */
	private final int[] lastOids = { -2, -2 };

	@Implementation
	protected void n1() {
		lastOids[0] = -2;
		lastOids[1] = -2;
	}

	@Implementation
	protected boolean n10(byte[] data, int left, int right) {
		return NativePackets.command(data, 1, left, right) > 0;
	}

	@Implementation
	protected boolean n11(byte[] data, int balance) {
		return NativePackets.command(data, 2, balance) > 0;
	}

	@Implementation
	protected boolean n12(byte[] data, int balance) {
		return NativePackets.command(data, 3, balance) > 0;
	}

	/** Peripheral poll: this robot has the one slot 1. */
	@Implementation
	protected boolean n13(byte[] data) {
		return NativePackets.command(data, 4, 1) > 0;
	}

	@Implementation
	protected boolean n14(byte[] data) {
		return NativePackets.command(data, 6, 1, 2) > 0;
	}

	@Implementation
	protected boolean n15(byte[] data) {
		return NativePackets.command(data, 7) > 0;
	}

	@Implementation
	protected boolean n16(byte[] data, int type, int id) {
		return NativePackets.command(data, 8, type, id) > 0;
	}

	@Implementation
	protected boolean n17(byte[] data, int type, int id, int flag) {
		return NativePackets.command(data, 9, type, id, flag) > 0;
	}

	@Implementation
	protected boolean n8(byte[] data) {
		return NativePackets.command(data, NativePackets.TYPE_POWER_OFF) > 0;
	}

	@Implementation
	protected boolean n9(byte[] data) {
		return NativePackets.command(data, NativePackets.TYPE_RESET) > 0;
	}

	/** Sensor report to the 41-byte sensor packet. */
	@Implementation
	protected void n2(byte[] result, byte[] data) {
		NativePackets.sensor(NativePackets.ALPHA, data, result, lastOids);
	}

	/** The tick's samples to the 985-byte command packet the observers get. */
	@Implementation
	protected void n3(byte[] packet, int[] samples) {
		NativePackets.toAlbert(NativePackets.ALPHA, samples, decoded);
		NativePackets.encode(NativePackets.ALPHA, decoded, NativePackets.sections(decoded), packet);
	}

	/** The samples to the 22-byte output frame. */
	@Implementation
	protected void n4(byte[] samples, int[] origin) {
		NativePackets.output(NativePackets.ALPHA, origin, samples, 22);
	}

	/** A client's command packet added to the tick's samples; bit 0 of the result: audio. */
	@Implementation
	protected int n5(byte[] data, int[] samples) {
		int mask = NativePackets.decode(NativePackets.ALPHA, data, data.length, decoded);
		NativePackets.add(NativePackets.ALPHA, decoded, mask, samples);
		return mask & NativePackets.AUDIO;
	}

	/** Alpha clip block to the command packet. */
	@Implementation
	protected void n6(byte[] result, byte[] data) {
		clip(NativePackets.ALPHA, result, data);
	}

	/** Albert clip block to the command packet. */
	@Implementation
	protected void n18(byte[] result, byte[] data) {
		clip(NativePackets.ALBERT, result, data);
	}

	/** Pop clip block to the command packet. */
	@Implementation
	protected void n19(byte[] result, byte[] data) {
		clip(NativePackets.POP, result, data);
	}

	/** One 167-byte MP3 frame from the queue; returns the bytes left queued. */
	@Implementation
	protected int n7(byte[] dest, byte[] source, int free) {
		return NativePackets.mp3Frame(dest, source, free);
	}

	private void clip(int model, byte[] packet, byte[] block) {
		int mask = NativePackets.decodeClip(model, block, block.length, decoded);
		NativePackets.encode(NativePackets.ALPHA, decoded, mask, packet);
	}
}
