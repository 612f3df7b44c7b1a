/*
 * Delivers queued packets to one client connection's callback on the looper thread this handler is
 * bound to. Message 0 carries a data packet, 1 a command packet, and -1 shuts the loop down. The
 * connection is held weakly, so once it has been collected, pending packets are skipped without
 * being recycled.
 */
package org.welmetra.android.clip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class CallbackHandler extends Handler {
    
    private final WeakReference listener;
    
    CallbackHandler(HubClientConnection listener) {
        this.listener = new WeakReference(listener);
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case -1:
            // Pending data and command messages are removed first; then this thread's looper stops
            // and its loop returns.
            removeMessages(0);
            removeMessages(1);
            Looper.myLooper().quit();
            break;
        case 0:
            Packet dataFrame = (Packet) msg.obj;
            if (dataFrame != null) {
                HubClientConnection dataListener = (HubClientConnection) listener
                        .get();
                if (dataListener != null) {
                    // Any exception thrown by the callback is swallowed, so the packet is still
                    // handed to recycleDataBuffer below.
                    try {
                        dataListener.listener.sendData(dataFrame.data,
                                                       dataFrame.timestamp);
                    } catch (Exception e) {
                    }
                    dataListener.recycleDataBuffer(dataFrame);
                }
            }
            break;
        case 1:
            Packet commandFrame = (Packet) msg.obj;
            // Frames shorter than four bytes are skipped because bytes 2 and 3 are read as the
            // unsigned action id and value. For example, bytes 0x10 and 0xFF there give actionId
            // 16 and value 255. Skipped packets are not recycled.
            if (commandFrame != null && commandFrame.data != null
                    && commandFrame.data.length >= 4) {
                HubClientConnection commandListener = (HubClientConnection) listener
                        .get();
                if (commandListener != null) {
                    try {
                        int actionId = commandFrame.data[2] & 0xFF;
                        int value = commandFrame.data[3] & 0xFF;
                        
                        commandListener.listener
                                        .sendFrame(actionId,
                                                   value,
                                                   commandFrame.data,
                                                   commandFrame.timestamp);
                    } catch (Exception e) {
                    }
                    
                    // Reached even when sendFrame threw, because the exception is caught above.
                    commandListener.recycleCommandBuffer(commandFrame);
                }
            }
        }
    }
}
