/*
 * Drives the device vibrator from a binary settings block that holds either a single duration or a
 * timing pattern with a repeat index. parseSettings records which fields arrived in fieldFlags,
 * and encodeSettings writes back only those. onStart chooses the single or pattern call from the
 * repeat flag set during parsing, and onStop cancels.
 */
package org.welmetra.android.action;

import android.os.Vibrator;

public final class ActionVibration extends RemoteActionService {
	
	private int[] pattern;
	private long[] timings;
	
	private int fieldFlags;
	private byte[] encodedBuffer;
	
	private Vibrator vibrator;
	
	/**
	 * The field parsed last decides this: a duration clears it, and a pattern or repeat index sets
	 * it.
	 */
	private boolean repeat;
	
	private final int[] duration = new int[] { 0 };
	private final int[] repeatIndex = new int[] { -1 };
	
	@Override
	protected void parseSettings(byte[] data) {
		if (data == null || data.length < 2 || (data[1] & 128) == 0) return;
		
		int index = 2, flags = 0;
		
		if ((data[1] & 64) != 0) {
			index = ByteCodec.readShorts(data, index, duration);
			repeat = false;
			flags |= 0x40000000;
		}
		if ((data[1] & 32) != 0) {
			int num = ByteCodec.readInt(data, index);
			index += 4;
			// The pattern needs num two-byte values in the remaining bytes. On failure the flags
			// gathered so far are kept and the repeat index is not read.
			if (num < 0 || num > (data.length - index) / 2) {
				fieldFlags |= flags;
				return;
			}
			pattern = new int[num];
			index = ByteCodec.readShorts(data, index, pattern);
			timings = new long[num];
			// Vibrator takes long timings, so the shorts are widened here.
			for (int i = 0; i < num; i++) timings[i] = pattern[i];
			repeat = true;
			flags |= 0x20000000;
		}
		if ((data[1] & 16) != 0) {
			ByteCodec.readShorts(data, index, repeatIndex);
			// Values below -1 are raised to -1, which the vibrator treats as play once without
			// repeating.
			if (repeatIndex[0] < -1) repeatIndex[0] = -1;
			repeat = true;
			flags |= 0x10000000;
		}
		
		fieldFlags |= flags;
	}
	
	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.vibration";
	}
	
	@Override
	protected byte[] encodeSettings() {
		byte[] data = encodedBuffer;
		
		final int flags = fieldFlags;
		// Six bytes are the two header bytes plus the duration and repeat-index shorts.
		int dataSize = 6;
		if ((flags & 0x20000000) != 0 && pattern != null) {
			dataSize += 4 + pattern.length * 2;
		}
		
		if (data == null || dataSize > data.length) {
			data = encodedBuffer = new byte[dataSize];
		}
		
		int index = 2;
		
		data[0] = 1;
		data[1] = 0;
		
		if ((flags & 0x40000000) != 0) {
			data[1] |= 0xC0;
			index = ByteCodec.writeShorts(data, index, duration);
		}
		if ((flags & 0x20000000) != 0 && pattern != null) {
			data[1] |= 0xA0;
			index = ByteCodec.writeInt(data, index, pattern.length);
			index = ByteCodec.writeShorts(data, index, pattern);
		}
		if ((flags & 0x10000000) != 0) {
			data[1] |= 0x90;
			ByteCodec.writeShorts(data, index, repeatIndex);
		}
		
		return data;
	}
	
	@Override
	protected void reset() {
		fieldFlags = 0;
	}

	@Override
	protected boolean onStart() {
		if (vibrator == null) return false;
		
		if (repeat) {
			if (timings != null && timings.length > 0 && repeatIndex[0] > -2 && repeatIndex[0] < timings.length) {
				vibrator.vibrate(timings, repeatIndex[0]);
			}
		} else if (duration[0] >= 0) vibrator.vibrate(duration[0]);
		
		return true;
	}
	
	@Override
	protected boolean onStop() {
		if (vibrator != null) vibrator.cancel();
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}
}
