package org.welmetra.android.clip;

/**
 * 로봇 전송 프레임 정보를 가지고 있는 클래스이다.<br />
 * 
 */
class Frame {
    
    public final byte[] data;
    
    public long timestamp;
    
    final CallbackHub robot;
    
    public Frame(CallbackHub robot, int size) {
        super();
        this.robot = robot;
        this.data = new byte[size];
    }
}
