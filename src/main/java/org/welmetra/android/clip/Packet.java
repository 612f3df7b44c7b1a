/*
 * Holds one frame's bytes, in an array sized at construction, and its timestamp for delivery to a
 * client.
 */
package org.welmetra.android.clip;

/**
 * 클라이언트에게 전달할 프레임 데이터를 가지는 클래스이다.
 * 
 */
class Packet {
    
    public final byte[] data;
    
    public long timestamp;
    
    final CallbackHub robot;
    
    public Packet(CallbackHub robot, int size) {
        super();
        this.robot = robot;
        this.data = new byte[size];
    }
}
