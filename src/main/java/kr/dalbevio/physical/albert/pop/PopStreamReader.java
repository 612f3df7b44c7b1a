/*
 * Converts one length-prefixed record from a stream through native n6 into the handler's output
 * buffer.
 */
package kr.dalbevio.physical.albert.pop;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class PopStreamReader implements ClipDecoder {
    final AlbertPopHandler handler;

    PopStreamReader(AlbertPopHandler handler) {
        this.handler = handler;
    }

    @Override
    public byte[] decode(DataInputStream stream) {
        byte[] result = null;
        if (stream != null) {
            try {
                int size = stream.readInt();
                // readInt reads a big-endian four-byte size; the limit of 977 equals the length of
                // outputBuffer, and anything negative or larger returns null.
                if (size < 0 || size > 977) {
                    return null;
                } else {
                    // The buffer is reallocated only when the size changes. A stream that ends
                    // early makes readFully throw, and this method then returns null.
                    if (this.handler.readBuffer == null || this.handler.readBuffer.length != size) {
                        this.handler.readBuffer = new byte[size];
                    }
                    stream.readFully(this.handler.readBuffer, 0, size);
                    this.handler.n6(this.handler.outputBuffer, this.handler.readBuffer);
                }
            } catch (IOException e) {
                return null;
            }
            // Returns handler.outputBuffer itself, so the next decode or getRawData overwrites it.
            result = this.handler.outputBuffer;
        }
        return result;
    }
}
