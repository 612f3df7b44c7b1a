/*
 * Holds a fixed number of reusable Frame slots in first-in, first-out order. Both methods lock the
 * buffer, so offer and poll may be called from different threads.
 */
package org.welmetra.android.clip;

/**
 * 전송 프레임 데이터를 가지고 있는 Ring 버퍼이다.<br />
 * 
 */
class FrameRingBuffer {
    
    private int readIndex;
    private int writeIndex;
    private int capacity;
    private int count;
    private Frame[] buffer;
    
    final CallbackHub robot;
    
    FrameRingBuffer(CallbackHub robot, int capacity) {
        super();
        this.robot = robot;
        this.capacity = capacity;
        this.buffer = new Frame[capacity];
    }
    
    /**
     * Returns null when empty. Otherwise the Frame stays in its slot, so its data can be
     * overwritten once a later offer wraps around to that index.
     */
    synchronized Frame poll() {
        Frame destBuffer;
        if (count <= 0) {
            destBuffer = null;
        } else {
            destBuffer = buffer[readIndex];
            readIndex = ++readIndex % capacity;
            --count;
        }
        
        return destBuffer;
    }
    
    /**
     * When full, the frame is dropped and false is returned. A slot's Frame is reused if its array
     * length equals len and replaced otherwise. Indices wrap, so with capacity 3 a writeIndex of 2
     * advances to 0.
     */
    synchronized boolean offer(byte[] srcBuffer, int len, long timestamp) {
        boolean result;
        if (count < capacity) {
            Frame boxedBuffer = buffer[writeIndex];
            if (boxedBuffer == null || boxedBuffer.data.length != len) {
                buffer[writeIndex] = new Frame(robot, len);
                boxedBuffer = buffer[writeIndex];
            }
            
            System.arraycopy(srcBuffer, 0, boxedBuffer.data, 0, len);
            boxedBuffer.timestamp = timestamp;
            writeIndex = ++writeIndex % capacity;
            ++count;
            result = true;
        } else {
            result = false;
        }
        
        return result;
    }
}
