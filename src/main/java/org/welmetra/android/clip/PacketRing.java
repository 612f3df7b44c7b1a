/*
 * A fixed-size circular queue of reusable packets between push and the dispatch thread; both ends
 * synchronize on the ring.
 */
package org.welmetra.android.clip;

class PacketRing {
    final ClipBroadcaster owner;
    private int writeIndex;
    private int readIndex;
    private int count;
    private int capacity;
    private DataPacket[] slots;

    PacketRing(ClipBroadcaster owner, int capacity) {
        this.owner = owner;
        this.capacity = capacity;
        slots = new DataPacket[capacity];
    }

    synchronized DataPacket take() {
        DataPacket inst = null;
        // An empty ring returns null, which the dispatch thread skips.
        if(count <= 0) {
            return inst;
        }
        inst = slots[readIndex];
        readIndex = (readIndex + 1) % capacity;
        --count;
        return inst;
    }

    synchronized boolean offer(byte[] data, long timestamp) {
        // When the ring is full, new data is rejected instead of overwriting unread packets.
        if(count >= capacity) {
            return false;
        }
        if(data == null) {
            return false;
        }
        final int len = data.length;
        DataPacket inst = slots[writeIndex];
        // A slot's packet is reused only for data of equal length. For example, lengths 20 and
        // then 24 in one slot allocate a new 24-byte packet.
        if(inst == null || inst.data.length != len) {
            inst = new DataPacket(owner, len);
            slots[writeIndex] = inst;
        }
        System.arraycopy(data, 0, inst.data, 0, len);
        inst.timestamp = timestamp;
        writeIndex = (writeIndex + 1) % capacity;
        ++count;
        return true;
    }
}
