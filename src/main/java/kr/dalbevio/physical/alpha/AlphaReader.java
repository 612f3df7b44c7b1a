/*
 * Decodes one length-prefixed record through the shared AlphaHandler's native n6. Prefixes from 0
 * to 985, the size of frameBuffer, are accepted, and anything else returns null.
 */
package kr.dalbevio.physical.alpha;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlphaReader implements ClipDecoder {

    final AlphaHandler handler;

    AlphaReader(AlphaHandler handler) {
        this.handler = handler;
    }

    @Override
    public byte[] decode(DataInputStream reader) {
        if (reader != null) {
            try {
                int length = reader.readInt();

                if (length >= 0 && length <= 985) {
                    // The handler's readBuffer is shared with the other readers and is reallocated
                    // only on a length change.
                    if (handler.readBuffer == null || handler.readBuffer.length != length)
                        handler.readBuffer = new byte[length];

                    reader.readFully(handler.readBuffer, 0, length);
                    handler.n6(handler.frameBuffer, handler.readBuffer);
                    // Returns the shared frameBuffer, overwritten by the next decode or
                    // getRawData.
                    return handler.frameBuffer;
                }
            } catch (IOException ignored) {

            }
        }
        return null;
    }
}
