/*
 * A fixed-length byte buffer with a timestamp, tied to the broadcaster that created it.
 */
package org.welmetra.android.clip;

class DataPacket {
    final ClipBroadcaster owner;
    public final byte[] data;
    public long timestamp;

    public DataPacket(ClipBroadcaster owner, int capacity) {
        this.owner = owner;
        data = new byte[capacity];
    }
}
