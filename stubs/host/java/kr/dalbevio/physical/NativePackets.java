/*
 * Host stand-in for the packet coding inside the robots' native libraries (libalberthandler,
 * libalbertbthandler, libalbertpophandler, libalphahandler, libalbert, libpen, libdice), which
 * are not in the tree. The Robolectric shadows of the classes that load those libraries call it.
 *
 * App side it keeps the packets the Java code reads: the 990-byte Albert command packet and the
 * 42-byte Albert sensor packet of AlbertSchoolHandler, the clip blocks of AlbertDecoder,
 * AlbertPopDecoder and AlphaDecoder (which are also the alpha and pop command packets), the
 * 41-byte alpha and 13-byte pop sensor packets of AlphaRoboid and AlbertPopRoboid. Robot side it
 * uses one plain frame, the one PacketParser reads: AA 55 LEN TYPE payload 0D 0A, with LEN = 4 +
 * the payload length.
 *   robot -> app: TYPE 6 sensor report (the app sensor packet with the robot's free audio slots at
 *     2, or 1 on AlbertBt; OIDs as ints, -1 for none), 20 peripheral report (as sent on to the
 *     clients: 1 [2] type [3] id ...), 31 (24 on alpha) peripheral list (count, then type/id pairs),
 *     11 AlbertBt peripheral report (sub-type, id, fields).
 *   app -> robot: TYPE 0 output (wheels, LEDs, buzzer, note, volume), 1..11 the ChannelManager
 *     events (10 reset), 12 power off, 32 MP3 audio, 33..35 AlbertBt PCM / ADPCM audio.
 */
package kr.dalbevio.physical;

public final class NativePackets {
	public static final int ALBERT = 0, ALPHA = 1, POP = 2;
	/** Sections a decoded packet carried. */
	public static final int AUDIO = 1, INDICATOR = 2, MAP = 4, NOTE = 8;
	public static final int TYPE_OUTPUT = 0, TYPE_RESET = 10, TYPE_POWER_OFF = 12, TYPE_MP3 = 32;

	/**
	 * Frame slots. All models share 0..479 samples, 480 volume offset, 481 lip, 482/483 wheels and
	 * 484..489 eyes; the rest, in the order body LED, buzzer, indicator (front LED), map (pad
	 * size), depends on the model (-1: none). Albert is the AlbertSchoolHandler layout, 495 the note.
	 */
	private static final int[][] SLOTS = { { 490, 491, 492, 493 }, { -1, 490, -1, 491 }, { -1, 490, 491, -1 } };
	private static final int BODY = 0, BUZZER = 1, INDICATOR_SLOT = 2, MAP_SLOT = 3;

	private NativePackets() {
	}

	/** Writes a command frame with the given payload bytes; returns its length. */
	public static int command(byte[] out, int type, int... payload) {
		out[0] = (byte) 0xaa;
		out[1] = 0x55;
		out[2] = (byte) (4 + payload.length);
		out[3] = (byte) type;
		int i = 4;
		for (int b : payload) {
			out[i++] = (byte) b;
		}
		out[i++] = 0x0d;
		out[i++] = 0x0a;
		return i;
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
	}

	private static int s16(byte[] b, int i) {
		return (short) u16(b, i);
	}

	public static int s32(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	private static int put16(byte[] b, int i, int v) {
		b[i] = (byte) (v >> 8);
		b[i + 1] = (byte) v;
		return i + 2;
	}

	private static int put32(byte[] b, int i, int v) {
		put16(b, i, v >> 16);
		return put16(b, i + 2, v);
	}

	private static int clamp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	/** Reads the fields every packet holds, from i on: volume, lip, wheels, eyes. */
	private static int readFixed(byte[] p, int i, int flags, int[] f) {
		f[480] = (flags & 0x20) != 0 ? u16(p, i) - 100 : 0;
		i += (flags & 0x20) != 0 ? 2 : 0;
		f[481] = (flags & 0x10) != 0 ? p[i++] & 0xff : 0;
		f[482] = (flags & 0x08) != 0 ? p[i++] : 0;
		f[483] = (flags & 0x04) != 0 ? p[i++] : 0;
		for (int k = 0; k < 6; k++) {
			f[484 + k] = (flags & (k < 3 ? 0x02 : 0x01)) != 0 ? p[i++] & 0xff : 0;
		}
		return i;
	}

	private static int writeFixed(byte[] p, int i, int[] f) {
		i = put16(p, i, f[480] + 100);
		p[i++] = (byte) f[481];
		p[i++] = (byte) f[482];
		p[i++] = (byte) f[483];
		for (int k = 0; k < 6; k++) {
			p[i++] = (byte) f[484 + k];
		}
		return i;
	}

	/**
	 * Decodes a command packet of the model into f, in the Albert slots: the Albert 990-byte
	 * packet, or an alpha or pop packet (a clip block). Returns the sections present.
	 */
	public static int decode(int model, byte[] p, int length, int[] f) {
		java.util.Arrays.fill(f, 0);
		int mask = 0;
		int i = model == POP ? 2 : 3;
		if ((p[0] & 0x40) != 0) {
			mask |= AUDIO;
			for (int k = 0; k < 480; k++, i += 2) {
				f[k] = s16(p, i);
			}
		}
		if (model == ALBERT) {
			// AlbertSchoolHandler.writeRaw: the fixed fields, a spare byte, the optional indicator, a
			// spare byte, the optional map, and the note at 989.
			i = readFixed(p, i, 0x3f, f);
			f[490] = p[i++] & 0xff;
			f[491] = u16(p, i);
			i += 3;
			if ((p[1] & 0x20) != 0) {
				mask |= INDICATOR;
				f[492] = p[i++] & 0xff;
			}
			i++;
			if ((p[1] & 0x10) != 0) {
				mask |= MAP;
				f[493] = s32(p, i);
				f[494] = s32(p, i + 4);
			}
			if (length > 989 && (p[2] & 1) != 0) {
				mask |= NOTE;
				f[495] = p[989] & 0xff;
			}
			return mask;
		}
		// AlbertPopDecoder (pop) and AlphaDecoder (alpha): flag byte 1 bit 0x80 buzzer, 0x40 the
		// pop indicator after a spare byte or the alpha map.
		i = readFixed(p, i, p[0], f);
		if ((p[1] & 0x80) != 0 && i + 2 <= length) {
			f[491] = u16(p, i);
			i += 2;
		}
		if ((p[1] & 0x40) != 0) {
			if (model == POP && i + 2 <= length) {
				mask |= INDICATOR;
				f[492] = p[i + 1] & 0xff;
			} else if (model == ALPHA && i + 8 <= length) {
				mask |= MAP;
				f[493] = s32(p, i);
				f[494] = s32(p, i + 4);
			}
		}
		return mask;
	}

	/**
	 * Decodes a clip block of the given model (AlbertDecoder, AlbertPopDecoder or AlphaDecoder)
	 * into f, Albert slots.
	 */
	public static int decodeClip(int model, byte[] b, int length, int[] f) {
		if (length < 2 || (b[0] & 0x80) == 0) {
			java.util.Arrays.fill(f, 0);
			return 0;
		}
		if (model != ALBERT) {
			return decode(model, b, length, f);
		}
		java.util.Arrays.fill(f, 0);
		int mask = 0;
		int flags = b[0], right = b[1];
		int i = 3;
		if ((flags & 0x40) != 0) {
			mask |= AUDIO;
			for (int k = 0; k < 480; k++, i += 2) {
				f[k] = s16(b, i);
			}
		}
		i = readFixed(b, i, flags, f);
		if ((right & 0x80) != 0) {
			f[490] = b[i++] & 0xff;
		}
		if ((right & 0x40) != 0) {
			f[491] = u16(b, i);
			i += 2;
		}
		if ((right & 0x20) != 0) {
			mask |= INDICATOR;
			f[492] = b[i + 1] & 0xff;
			i += 2;
		}
		if ((right & 0x10) != 0 && i + 8 <= length) {
			mask |= MAP;
			f[493] = s32(b, i);
			f[494] = s32(b, i + 4);
		}
		return mask;
	}

	/** Copies a frame in the model's slots into f, in the Albert slots. */
	public static void toAlbert(int model, int[] frame, int[] f) {
		int[] slots = SLOTS[model];
		java.util.Arrays.fill(f, 0);
		System.arraycopy(frame, 0, f, 0, 490);
		for (int k = 0; k < 4; k++) {
			if (slots[k] >= 0) {
				f[SLOTS[ALBERT][k]] = frame[slots[k]];
				if (k == MAP_SLOT) {
					f[494] = frame[slots[k] + 1];
				}
			}
		}
	}

	/**
	 * Adds a decoded packet (Albert slots) to the tick's frame (the model's slots) as
	 * AlbertSchoolHandler.writeRaw does: sums clamped to each field's range, a zero buzzer clears it, the
	 * indicator and map are replaced.
	 */
	public static void add(int model, int[] from, int mask, int[] into) {
		int[] slots = SLOTS[model];
		if ((mask & AUDIO) != 0) {
			for (int k = 0; k < 480; k++) {
				into[k] = clamp(into[k] + from[k], Short.MIN_VALUE, Short.MAX_VALUE);
			}
		}
		into[480] = clamp(into[480] + from[480], -100, 200);
		into[481] = clamp(into[481] + from[481], 0, 100);
		into[482] = clamp(into[482] + from[482], -100, 100);
		into[483] = clamp(into[483] + from[483], -100, 100);
		for (int k = 484; k < 490; k++) {
			into[k] = clamp(into[k] + from[k], 0, 255);
		}
		if (slots[BODY] >= 0) {
			into[slots[BODY]] = clamp(into[slots[BODY]] + from[490], 0, 100);
		}
		int buzzer = slots[BUZZER];
		into[buzzer] = from[491] == 0 ? 0 : clamp(into[buzzer] + from[491], 0, 2500);
		if ((mask & INDICATOR) != 0 && slots[INDICATOR_SLOT] >= 0) {
			into[slots[INDICATOR_SLOT]] = clamp(from[492], 0, 1);
		}
		if ((mask & MAP) != 0 && slots[MAP_SLOT] >= 0 && from[493] > 0 && from[494] > 0) {
			into[slots[MAP_SLOT]] = from[493];
			into[slots[MAP_SLOT] + 1] = from[494];
		}
	}

	/**
	 * Encodes f (Albert slots) as the model's command packet with the given optional sections:
	 * the AlbertSchoolHandler layout for Albert, the full clip block for alpha and pop. Sections the model
	 * lacks are left out.
	 */
	public static void encode(int model, int[] f, int mask, byte[] p) {
		int i = model == POP ? 2 : 3;
		p[0] = (byte) 0xbf;
		p[1] = (byte) (model == ALBERT ? 0xc0 : 0x80);
		if (model != POP) {
			p[2] = 0;
		}
		if ((mask & AUDIO) != 0) {
			p[0] |= 0x40;
			for (int k = 0; k < 480; k++) {
				i = put16(p, i, f[k]);
			}
		}
		i = writeFixed(p, i, f);
		if (model == ALBERT) {
			p[i++] = (byte) f[490];
			i = put16(p, i, f[491]);
			p[i++] = 0;
			if ((mask & INDICATOR) != 0) {
				p[1] |= 0x20;
				p[i++] = (byte) f[492];
			}
			p[i++] = 0;
			if ((mask & MAP) != 0) {
				p[1] |= 0x10;
				put32(p, put32(p, i, f[493]), f[494]);
			}
			if ((mask & NOTE) != 0) {
				p[2] |= 1;
				p[989] = (byte) f[495];
			}
			return;
		}
		i = put16(p, i, f[491]);
		if (model == POP && (mask & INDICATOR) != 0) {
			p[1] |= 0x40;
			p[i++] = 0;
			p[i] = (byte) f[492];
		} else if (model == ALPHA && (mask & MAP) != 0) {
			p[1] |= 0x40;
			put32(p, put32(p, i, f[493]), f[494]);
		}
	}

	/** The sections of a frame (Albert slots): audio when a sample is set, the map when its size is. */
	public static int sections(int[] f) {
		int mask = INDICATOR;
		for (int k = 0; k < 480; k++) {
			if (f[k] != 0) {
				mask |= AUDIO;
				break;
			}
		}
		return f[493] != 0 ? mask | MAP : mask;
	}

	/**
	 * Writes the robot's output frame (TYPE 0) of the given length from f: wheels at 4 and 5,
	 * body LED 6, lip 7, buzzer in Hz 8..9, note timer 10 (62500 / Hz - 1 of the buzzer below
	 * 250 Hz, else 0), eyes 11..16, indicator 17, volume 18, pad size 19..22 when there is room.
	 */
	public static int output(int model, int[] f, byte[] out, int length) {
		int[] slots = SLOTS[model];
		java.util.Arrays.fill(out, 0, length, (byte) 0);
		out[0] = (byte) 0xaa;
		out[1] = 0x55;
		out[2] = (byte) (length - 2);
		out[3] = TYPE_OUTPUT;
		out[4] = (byte) f[482];
		out[5] = (byte) f[483];
		out[6] = (byte) (slots[BODY] >= 0 ? f[slots[BODY]] : 0);
		out[7] = (byte) f[481];
		int hz = f[slots[BUZZER]];
		put16(out, 8, hz);
		out[10] = (byte) (hz > 0 && hz < 250 ? 62500 / hz - 1 : 0);
		for (int k = 0; k < 6; k++) {
			out[11 + k] = (byte) f[484 + k];
		}
		out[17] = (byte) (slots[INDICATOR_SLOT] >= 0 ? f[slots[INDICATOR_SLOT]] : 0);
		out[18] = (byte) clamp(f[480] + 100, 0, 255);
		if (slots[MAP_SLOT] >= 0 && length >= 25) {
			out[19] = (byte) f[slots[MAP_SLOT]];
			out[20] = (byte) f[slots[MAP_SLOT] + 1];
		}
		out[length - 2] = 0x0d;
		out[length - 1] = 0x0a;
		return length;
	}

	/**
	 * Turns a sensor report into the app sensor packet: the report's bytes from 3 on as they are,
	 * then the AlbertSchoolHandler header. For Albert and alpha an OID (ints at 32 and 37) is flagged (8,
	 * 4 in byte 2) only when it is not -1 and differs from the last one in last.
	 */
	public static void sensor(int model, byte[] report, byte[] app, int[] last) {
		System.arraycopy(report, 3, app, 3, Math.min(report.length, app.length) - 3);
		app[0] = (byte) 0x80;
		app[1] = 15;
		app[2] = (byte) 0xf0;
		if (model != POP && report.length >= 41) {
			for (int k = 0; k < 2; k++) {
				int oid = s32(report, 32 + 5 * k);
				if (oid != -1 && oid != last[k]) {
					last[k] = oid;
					app[2] |= k == 0 ? 8 : 4;
				}
			}
		}
	}

	/** AlbertSchoolHandler's battery curve: a raw sample of 155..190 and up to 0..100 percent. */
	public static int batteryPercent(int raw) {
		float n = raw >= 183 ? (raw - 183) * 3.75f + 25 : raw >= 170 ? 15 + (raw - 170) * 0.77f : raw - 155;
		return (int) (n > 100 ? 100 : n < 0 ? 0 : n);
	}

	/** AlbertSchoolHandler's OID rule: the 18-bit code of three bytes, -1 reserved, -2 not a code. */
	public static int decodeOid(byte b, byte b2, byte b3) {
		if ((b & 0x40) == 0 || (b & 0x20) != 0) {
			return -2;
		}
		int n = (b & 0x3) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
		return n < 65536 ? n : (n < 262128 || n > 262139) ? -1 : -2;
	}

	/**
	 * Moves the first 160 queued MP3 bytes into a 167-byte audio frame (TYPE 32, payload: the
	 * count, then the bytes) and shifts the rest down; returns the bytes still queued.
	 */
	public static int mp3Frame(byte[] frame, byte[] queue, int length) {
		int n = Math.min(160, length);
		frame[0] = (byte) 0xaa;
		frame[1] = 0x55;
		frame[2] = (byte) 165;
		frame[3] = TYPE_MP3;
		frame[4] = (byte) n;
		System.arraycopy(queue, 0, frame, 5, n);
		java.util.Arrays.fill(frame, 5 + n, 165, (byte) 0);
		frame[165] = 0x0d;
		frame[166] = 0x0a;
		System.arraycopy(queue, n, queue, 0, length - n);
		return length - n;
	}

	/** Frames an AlbertBt audio buffer in place: header with its sequence at 4, CR LF at the end. */
	public static void frame(byte[] frame, int type, int sequence) {
		frame[0] = (byte) 0xaa;
		frame[1] = 0x55;
		frame[2] = (byte) (frame.length - 2);
		frame[3] = (byte) type;
		frame[4] = (byte) sequence;
		frame[frame.length - 2] = 0x0d;
		frame[frame.length - 1] = 0x0a;
	}

	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
			13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * Encodes samples as IMA ADPCM into an AlbertBt audio frame: sequence at 4, the starting
	 * predictor at 5..6 and step index at 7, 8 spare, then two samples a byte. state holds the
	 * predictor and index carried from frame to frame.
	 */
	public static void adpcmFrame(byte[] frame, int type, int sequence, short[] samples, int[] state) {
		frame(frame, type, sequence);
		put16(frame, 5, state[0]);
		frame[7] = (byte) state[1];
		frame[8] = 0;
		int predictor = state[0], index = state[1];
		for (int k = 0; k < samples.length; k++) {
			int diff = samples[k] - predictor, step = STEPS[index], code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			int delta = step >> 3;
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					delta += step;
				}
			}
			predictor = clamp(predictor + ((code & 8) != 0 ? -delta : delta), Short.MIN_VALUE, Short.MAX_VALUE);
			index = clamp(index + INDEX[code & 7], 0, 88);
			int at = 9 + k / 2;
			frame[at] = (byte) ((k & 1) == 0 ? code : (frame[at] & 0x0f) | code << 4);
		}
		state[0] = predictor;
		state[1] = index;
	}
}
