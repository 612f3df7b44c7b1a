/*
 * Turns a 1-based cell index on a grid into x/y cell coordinates and sends them back.
 * parseSettings reads an optional grid size and an optional cell index from an incoming packet and
 * records which arrived as bits in flags. playNext recomputes the cell only once an index has been
 * recorded. encodeSettings writes the flagged fields plus the cell into one reused buffer, and
 * reset clears the flags so later packets omit grid and index until they are parsed again.
 */
package org.welmetra.android.action;

public final class ActionLocalization extends RemoteActionService {
	private final int[] gridSize = new int[2];
	private final int[] cellIndex = { -1 };
	private final int[] cell = { -1, -1 };
	/**
	 * Reused by every encode, so the returned array is overwritten by the next call.
	 */
	private final byte[] buffer = new byte[22];
	private int flags;

	@Override
	protected void parseSettings(byte[] packet) {
		if ((packet == null) || (packet.length < 2))
			return;
		// The high bit marks a settings packet; 0x40 and 0x20 select grid size and cell index,
		// read in that order from offset 2.
		if ((packet[1] & 0x80) != 0) {
			int offset = 2;
			int mask = 0;

			if ((packet[1] & 0x40) != 0) {
				offset = ByteCodec.readInts(packet, offset, gridSize);
				mask |= 1073741824;
			}

			if ((packet[1] & 0x20) != 0) {
				offset = ByteCodec.readInts(packet, offset, cellIndex);
				mask |= 536870912;
			}

			// Bits are only ever added here; they persist until reset.
			flags |= mask;
		}
	}

	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.localization";
	}

	@Override
	protected byte[] encodeSettings() {
		byte[] packet = buffer;
		int mask = flags;

		packet[0] = 1;
		// -112 is 0x90 as a byte; the grid and index bits are ORed onto it below.
		packet[1] = -112;

		int offset = 2;
		if ((mask & 1073741824) != 0) {
			packet[1] |= 64;
			offset = ByteCodec.writeInts(packet, offset, gridSize);
		}

		if ((mask & 536870912) != 0) {
			packet[1] |= 32;
			offset = ByteCodec.writeInts(packet, offset, cellIndex);
		}

		// The cell is always written last, even when it is still -1, -1.
		ByteCodec.writeInts(packet, offset, cell);

		return packet;
	}

	@Override
	protected void reset() {
		flags = 0;
	}

	@Override
	protected void playNext() {
		if ((flags & 536870912) != 0) {
			int gridWidth = gridSize[0];
			int gridHeight = gridSize[1];
			int index = cellIndex[0];

			int x = -1;
			int y = -1;
			// the cell index is 1-based and rows are counted from the bottom
			if ((gridWidth > 0) && (gridHeight > 0) && (index > 0) && (index <= 40000)) {
				// Example: width 4, height 3, index 6 gives x = 5 % 4 = 1, row 5 / 4 = 1, y = 3 -
				// 1 - 1 = 1.
				x = (index - 1) % gridWidth;
				y = index - 1;
				y = y / gridWidth;
				y = gridHeight - y - 1;

				// An index past the grid lands here: width 4, height 3, index 13 gives y = 3 - 3 -
				// 1 = -1, so both reset to -1.
				if ((x < 0) || (x >= gridWidth) || (y < 0) || (y >= gridHeight)) {
					x = -1;
					y = -1;
				}
			}
			cell[0] = x;
			cell[1] = y;
		}
	}
}
