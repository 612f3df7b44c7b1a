/*
 * Host stand-in for libalbertbthandler, the native library of AlbertBtHandler (not in the tree):
 * a Robolectric shadow that gives its native methods Java bodies through NativePackets. The
 * natives it shares with AlbertHandler in name and form come from ShadowAlbertHandler, which this
 * shadow must extend; those that differ in what they write are overridden here. Robolectric runs
 * only the methods a shadow declares itself, so the shared ones are declared here too.
 */
package kr.dalbevio.physical.albert.bt;

import kr.dalbevio.physical.NativePackets;
import kr.dalbevio.physical.albert.ShadowAlbertHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlbertBtHandler.class)
public class ShadowAlbertBtHandler extends ShadowAlbertHandler {
	private int sequence;
	/** ADPCM predictor and step index, carried from frame to frame. */
	private final int[] adpcm = new int[2];

	@Override
	@Implementation
	protected void n1() {
		super.n1();
		sequence = 0;
		adpcm[0] = 0;
		adpcm[1] = 0;
	}

	@Override
	@Implementation
	protected boolean n10(byte[] data, int left, int right) {
		return super.n10(data, left, right);
	}

	@Override
	@Implementation
	protected boolean n11(byte[] data, int balance) {
		return super.n11(data, balance);
	}

	@Override
	@Implementation
	protected boolean n12(byte[] data, int balance) {
		return super.n12(data, balance);
	}

	@Override
	@Implementation
	protected boolean n15(byte[] data) {
		return super.n15(data);
	}

	@Override
	@Implementation
	protected boolean n16(byte[] data, int type, int id) {
		return super.n16(data, type, id);
	}

	@Override
	@Implementation
	protected boolean n18(byte[] data) {
		return super.n18(data);
	}

	@Override
	@Implementation
	protected void n2(byte[] data, byte[] buffer) {
		super.n2(data, buffer);
	}

	@Override
	@Implementation
	protected void n3(byte[] buffer, int[] frame) {
		super.n3(buffer, frame);
	}

	@Override
	@Implementation
	protected int n5(byte[] data, int[] frame) {
		return super.n5(data, frame);
	}

	/** The frame to the 25-byte output frame. */
	@Override
	@Implementation
	protected void n4(byte[] data, int[] frame) {
		NativePackets.output(NativePackets.ALBERT, frame, data, 25);
	}

	/** Peripheral poll: this robot reports every slot at once. */
	@Override
	@Implementation
	protected boolean n13(byte[] data, int slot) {
		return NativePackets.command(data, 4) > 0;
	}

	/** Start of the peripheral scan. */
	@Override
	@Implementation
	protected boolean n14(byte[] data) {
		return NativePackets.command(data, 6) > 0;
	}

	/** Reset. */
	@Override
	@Implementation
	protected boolean n9(byte[] data) {
		return NativePackets.command(data, NativePackets.TYPE_RESET) > 0;
	}

	/** This robot reports its battery as a raw sample at 30; it is turned to percent in place. */
	@Implementation
	protected void n19(byte[] body) {
		body[30] = (byte) NativePackets.batteryPercent(body[30] & 0xff);
	}

	/**
	 * Peripheral report, sub-type 1 (pen: id, signal, battery, OID code, button), to the 17-byte
	 * packet the clients read. AlbertHandler's n20 (pop clip block to its 990-byte packet) has the
	 * same form, so a 990-byte first argument goes on to it.
	 */
	@Override
	@Implementation
	protected void n20(byte[] arg, byte[] dst) {
		if (arg.length == 990) {
			super.n20(arg, dst);
			return;
		}
		java.util.Arrays.fill(dst, (byte) 0);
		dst[0] = (byte) 0x80;
		dst[2] = 1;
		System.arraycopy(arg, 1, dst, 3, 7);
	}

	/**
	 * Peripheral report, sub-type 2 (dice: id, flags, signal, temperature, battery, acceleration,
	 * fall, value), to the 19-byte packet the clients read.
	 */
	@Implementation
	protected void n21(byte[] arg, byte[] dst) {
		java.util.Arrays.fill(dst, (byte) 0);
		dst[0] = (byte) 0x80;
		dst[1] = arg[2];
		dst[2] = 2;
		dst[3] = arg[1];
		System.arraycopy(arg, 3, dst, 4, 11);
	}

	/** Mode 1: 60 pairs of 12-bit samples already at 5..184; the frame is finished here. */
	@Implementation
	protected void n6(byte[] data) {
		NativePackets.frame(data, 33, sequence++);
	}

	/** Mode 2: 240 samples as ADPCM in a 131-byte frame. */
	@Implementation
	protected void n7(byte[] data, short[] samples) {
		NativePackets.adpcmFrame(data, 34, sequence++, samples, adpcm);
	}

	/** Mode 3: 160 samples as ADPCM in a 91-byte frame. */
	@Implementation
	protected void n8(byte[] data, short[] samples) {
		NativePackets.adpcmFrame(data, 35, sequence++, samples, adpcm);
	}
}
