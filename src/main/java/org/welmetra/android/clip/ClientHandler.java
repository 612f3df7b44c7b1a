/*
 * Runs on a client's looper thread, sending queued packets to the client callback and handing each
 * buffer back for reuse, and stops the loop on request.
 */
package org.welmetra.android.clip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ClientHandler extends Handler {
    /**
     * The reference is weak so a queued message does not keep the connection alive; dispatches are
     * dropped once the connection is gone.
     */
    private final WeakReference ownerRef;

    ClientHandler(ClientConnection owner) {
        ownerRef = new WeakReference(owner);
    }

    public final static int TYPE_QUIT_LOOP = -1;
    public final static int TYPE_DISPATCH  = 0;

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case TYPE_QUIT_LOOP:
                removeMessages(TYPE_DISPATCH);
                Looper looper = Looper.myLooper();
                looper.quit();
                break;
            case TYPE_DISPATCH:
                DataPacket buffer = (DataPacket)msg.obj;
                if(buffer == null) {
                    break;
                }
                ClientConnection owner = (ClientConnection)ownerRef.get();
                if(owner == null) {
                    break;
                }
                // A failed remote send is ignored, and the buffer is still recycled below.
                try {
                    owner.binder.sendData(buffer.data, buffer.timestamp);
                } catch(Exception ignore) {
                }
                owner.recycleBuffer(buffer);
                break;
        }
    }
}
