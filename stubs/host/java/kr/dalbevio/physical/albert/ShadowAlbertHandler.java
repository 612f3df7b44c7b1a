/*
 * Host stand-in for libalberthandler, the native library of AlbertHandler (not in the tree): a
 * Robolectric shadow that gives each native method a Java body through NativePackets. Command
 * encoders write the command frame of their ChannelManager event and return true.
 */
package kr.dalbevio.physical.albert;

import kr.dalbevio.physical.NativePackets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlbertHandler.class)
public class ShadowAlbertHandler {
	private final int[] decoded = new int[496];
	/** Last OIDs reported to the clients; -2 before the first. */
	private final int[] lastOids = { -2, -2 };

	@Implementation
	protected void n1() {
		lastOids[0] = -2;
		lastOids[1] = -2;
	}

	/** Speaker volume, left and right. */
	@Implementation
	protected boolean n10(byte[] raw, int left, int right) {
		return NativePackets.command(raw, 1, left, right) > 0;
	}

	/** Wheel balance preview. */
	@Implementation
	protected boolean n11(byte[] raw, int balance) {
		return NativePackets.command(raw, 2, balance) > 0;
	}

	/** Wheel balance store. */
	@Implementation
	protected boolean n12(byte[] raw, int balance) {
		return NativePackets.command(raw, 3, balance) > 0;
	}

	/** Peripheral poll of a slot. */
	@Implementation
	protected boolean n13(byte[] raw, int slot) {
		return NativePackets.command(raw, 4, slot) > 0;
	}

	/** Start of the peripheral scan, for pens (1) and dice (2). */
	@Implementation
	protected boolean n14(byte[] raw) {
		return NativePackets.command(raw, 6, 1, 2) > 0;
	}

	/** End of the peripheral scan. */
	@Implementation
	protected boolean n15(byte[] raw) {
		return NativePackets.command(raw, 7) > 0;
	}

	/** Removal of a peripheral, type and id. */
	@Implementation
	protected boolean n16(byte[] raw, int type, int id) {
		return NativePackets.command(raw, 8, type, id) > 0;
	}

	@Implementation
	protected boolean n17(byte[] raw, int type, int id, int flag) {
		return NativePackets.command(raw, 9, type, id, flag) > 0;
	}

	/** Store of the LED settings. */
	@Implementation
	protected boolean n18(byte[] raw) {
		return NativePackets.command(raw, 11) > 0;
	}

	@Implementation
	protected boolean n8(byte[] chunk) {
		return NativePackets.command(chunk, NativePackets.TYPE_RESET) > 0;
	}

	@Implementation
	protected boolean n9(byte[] chunk) {
		return NativePackets.command(chunk, NativePackets.TYPE_POWER_OFF) > 0;
	}

	/** Sensor report to the 42-byte sensor packet. */
	@Implementation
	protected void n2(byte[] raw, byte[] vals) {
		NativePackets.sensor(NativePackets.ALBERT, vals, raw, lastOids);
	}

	/** The tick's frame to the 990-byte command packet the observers get. */
	@Implementation
	protected void n3(byte[] pkt, int[] vals) {
		NativePackets.encode(NativePackets.ALBERT, vals, NativePackets.sections(vals), pkt);
	}

	/** The frame to the 22-byte output frame. */
	@Implementation
	protected void n4(byte[] raw, int[] vals) {
		NativePackets.output(NativePackets.ALBERT, vals, raw, 22);
	}

	/** A client's command packet added to the tick's frame; bit 0 of the result: audio. */
	@Implementation
	protected int n5(byte[] vals, int[] frame) {
		int mask = NativePackets.decode(NativePackets.ALBERT, vals, vals.length, decoded);
		NativePackets.add(NativePackets.ALBERT, decoded, mask, frame);
		return mask & NativePackets.AUDIO;
	}

	/** Albert clip block to the command packet. */
	@Implementation
	protected void n6(byte[] vals, byte[] ser) {
		clip(NativePackets.ALBERT, vals, ser);
	}

	/** Alpha clip block to the command packet. */
	@Implementation
	protected void n19(byte[] vals, byte[] raw) {
		clip(NativePackets.ALPHA, vals, raw);
	}

	/** Pop clip block to the command packet. */
	@Implementation
	protected void n20(byte[] vals, byte[] block) {
		clip(NativePackets.POP, vals, block);
	}

	/** One 167-byte MP3 frame from the queue; returns the bytes left queued. */
	@Implementation
	protected int n7(byte[] vals, byte[] frame, int size) {
		return NativePackets.mp3Frame(vals, frame, size);
	}

	private void clip(int model, byte[] packet, byte[] block) {
		int mask = NativePackets.decodeClip(model, block, block.length, decoded);
		NativePackets.encode(NativePackets.ALBERT, decoded, mask, packet);
	}
}
