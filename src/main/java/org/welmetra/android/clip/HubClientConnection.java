/*
 * Per-client delivery for CallbackHub: each instance starts a LooperThread whose handler receives
 * data frames (what 0) and command frames (what 1) as Packet objects. Each enqueue call copies the
 * caller's bytes into a Packet, reusing one spare per kind when its length matches, and posts it
 * to that thread. stopThread posts what -1 and joins the thread, after which enqueue calls do
 * nothing; binderDied also drops the client from the hub's map.
 */
package org.welmetra.android.clip;

import android.os.IBinder;
import android.os.Message;

import org.welmetra.android.client.IDataCallback;

final class HubClientConnection implements IBinder.DeathRecipient {

    final CallbackHub owner;
    
    final IDataCallback listener;
    
    /**
     * At most one spare per kind; both slots are guarded by this object's monitor.
     */
    private Packet spareDataBuffer;
    
    private Packet spareCommandBuffer;
    
    private LooperThread thread;

    HubClientConnection( CallbackHub hub, IDataCallback listener) {
        this.owner = hub;
        this.listener = listener;
        if (this.thread == null) {
            this.thread = new LooperThread(this);
            this.thread.start();
        }
    }

    Packet obtainBuffer(int size) {
        return new Packet(this.owner, size);
    }


    void stopThread() {
        if (this.thread != null) {
        	CallbackHandler handler = this.thread.getHandler();
            // join below returns only once the looper thread leaves its loop.
            Message quitMessage = Message.obtain(handler, -1);
            quitMessage.sendToTarget();
            try {
                this.thread.join();
            } catch (InterruptedException e) {
            }
            this.thread = null;
        }
    }

    void recycleDataBuffer(Packet b) {
        synchronized (this) {
            // Only an empty slot is filled; a second returned packet is not kept.
            if (this.spareDataBuffer == null) {
                this.spareDataBuffer = b;
            }
        }
    }

    void enqueueData(byte[] data, long time) {
        if (this.thread == null) {
            return;
        } else if (data == null) {
            return;
        }
        // The packet is sized to the whole array, so a 20-byte frame with a 16-byte spare
        // allocates a new 20-byte Packet and the spare is dropped.
        int len = data.length;
        Packet buffer = takeDataBuffer(len);
        if (buffer == null) {
            return;
        }
        System.arraycopy(data, 0, buffer.data, 0, len);
        buffer.timestamp = time;
        Message message = Message.obtain();
        message.what = 0;
        message.obj = buffer;
        // Checked again because stopThread may have cleared the thread since the first check.
        if (this.thread == null) {
            return;
        }
        CallbackHandler handler = this.thread.getHandler();
        // A null handler, possible if the wait was interrupted, drops the frame.
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    Packet takeDataBuffer(int size) {
        Packet b;
        synchronized (this) {
            // The spare is taken and cleared under the lock so two callers never fill the same
            // packet.
            b = this.spareDataBuffer;
            this.spareDataBuffer = null;
        }
        if (b == null || b.data.length != size) {
            b = obtainBuffer( size);
        }
        return b;
    }

    void recycleCommandBuffer(Packet b) {
        synchronized (this) {
            if (this.spareCommandBuffer == null) {
                this.spareCommandBuffer = b;
            }
        }
    }

    void enqueueCommand(byte[] data, long time) {
        if (this.thread == null) {
            return;
        } else if (data == null) {
            return;
        }
        int len = data.length;
        Packet buffer = takeCommandBuffer(len);
        if (buffer == null) {
            return;
        }
        System.arraycopy(data, 0, buffer.data, 0, len);
        buffer.timestamp = time;
        Message localMessage = Message.obtain();
        localMessage.what = 1;
        localMessage.obj = buffer;
        if (this.thread == null) {
            return;
        }
        CallbackHandler handler = this.thread.getHandler();
        if (handler != null) {
            handler.sendMessage(localMessage);
        }
    }


    @Override
    public void binderDied() {
        synchronized (this.owner.clients) {
            this.owner.clients.remove(this.listener.asBinder());
        }
        stopThread();
    }

    Packet takeCommandBuffer(int size) {
        Packet b;
        synchronized (this) {
            b = this.spareCommandBuffer;
            this.spareCommandBuffer = null;
        }
        if (b == null || b.data.length != size) {
            b = obtainBuffer( size);
        }
        return b;
    }
}
