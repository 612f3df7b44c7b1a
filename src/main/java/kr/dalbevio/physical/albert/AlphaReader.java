/*
 * Decodes a size-prefixed block of up to 985 bytes. It fills the handler's scratch array, converts
 * it into the packet buffer through n19 and returns that buffer, or null on failure.
 */
package kr.dalbevio.physical.albert;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlphaReader implements ClipDecoder {

	final AlbertHandler handler;

	AlphaReader(AlbertHandler handler) {
		this.handler = handler;
	}

	@Override
	public byte[] decode(DataInputStream stream) {
		if (stream != null) {
			try {
				int size = stream.readInt();
				// Payloads larger than the block limit are rejected
				if (size < 0 || size > 985) {
					return null;
				} else {
					// A repeated size, e.g. 985 twice, reuses the same array without reallocating
					// it.
					if (handler.scratch == null || handler.scratch.length != size) {
						this.handler.scratch = new byte[size];
					}

					stream.readFully(this.handler.scratch, 0, size);
					this.handler.n19(this.handler.packetBuf, this.handler.scratch);
					return this.handler.packetBuf;
				}
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
