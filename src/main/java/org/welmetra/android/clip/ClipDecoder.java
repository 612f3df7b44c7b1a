package org.welmetra.android.clip;

import java.io.DataInputStream;

/**
 * Created per clip by the service from the header's name and version.
 */
public interface ClipDecoder {
    /**
     * Decodes the next data packet.
     * @param stream the clip stream to read from
     * @return the next data packet decoded from stream.
     */
    public byte[] decode(DataInputStream stream);
}
