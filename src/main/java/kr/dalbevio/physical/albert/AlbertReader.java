/*
 * Decodes a size-prefixed block of up to 990 bytes. It reads the bytes into the handler's scratch
 * array, converts them into the packet buffer through n6 and returns that buffer, or null on any
 * failure.
 */
package kr.dalbevio.physical.albert;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlbertReader implements ClipDecoder {

	final AlbertHandler handler;

	AlbertReader(AlbertHandler handler) {
		this.handler = handler;
	}

	@Override
	public byte[] decode(DataInputStream stream) {
		if (stream != null) {
			try {
				int size = stream.readInt();
				// Payloads larger than the block limit are rejected
				if (size < 0 || size > 990) {
					return null;
				} else {
					if (handler.scratch == null || handler.scratch.length != size) {
						this.handler.scratch = new byte[size];
					}

					// readFully throws EOFException if fewer than size bytes remain, and the catch
					// below turns that into null.
					stream.readFully(this.handler.scratch, 0, size);
					this.handler.n6(this.handler.packetBuf, this.handler.scratch);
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
