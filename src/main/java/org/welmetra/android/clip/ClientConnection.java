/*
 * Gives each client callback its own looper thread. dispatch copies a shared packet into a
 * per-client buffer and posts it to that thread, where the handler sends it over the binder and
 * returns the buffer through recycleBuffer. release stops the thread. The connection is also the
 * death recipient that removes the client from the broadcaster when the remote process dies.
 */
package org.welmetra.android.clip;

import android.os.IBinder;
import android.os.Message;

import org.welmetra.android.client.IDataCallback;

final class ClientConnection implements IBinder.DeathRecipient {
    final IDataCallback binder;
    final ClipBroadcaster owner;
    private ClientLooperThread thread;
    private DataPacket pendingPacket;

    ClientConnection(ClipBroadcaster owner, IDataCallback binder) {
        this.owner = owner;
        this.binder = binder;
        if(thread == null) {
            thread = new ClientLooperThread(this);
            thread.start();
        }
    }

    DataPacket allocatePacket(int capacity) {
        return new DataPacket(owner, capacity);
    }

    void release() {
        ClientHandler h = thread.awaitHandler();
        Message msg = Message.obtain(h, ClientHandler.TYPE_QUIT_LOOP);
        msg.sendToTarget();
        try {
            thread.join();
        } catch(InterruptedException ignore) {}
        thread = null;
    }

    /**
     * Keeps at most one spare buffer; if a spare is already held, the recycled buffer is dropped.
     */
    void recycleBuffer(DataPacket buffer) {
        synchronized(this) {
            if(pendingPacket == null) {
                pendingPacket = buffer;
            }
        }
    }

    DataPacket obtainPacket(int capacity) {
        DataPacket buffer = null;
        synchronized(this) {
            buffer = pendingPacket;
            pendingPacket = null;
        }
        // A spare whose length differs from the incoming packet cannot hold it, so a new buffer is
        // allocated.
        if(buffer == null || buffer.data.length != capacity) {
            buffer = this.allocatePacket(capacity);
        }
        return buffer;
    }

    void dispatch(DataPacket packet) {
        if(thread == null || packet == null) {
            return;
        }
        // The copy is needed because the ring reuses its slot objects on later offers, which would
        // overwrite data still waiting to be sent.
        final byte[] data = packet.data;
        final int len = data.length;
        DataPacket buffer = obtainPacket(len);
        if(buffer != null) {
            System.arraycopy(data, 0, buffer.data, 0, len);
            buffer.timestamp = packet.timestamp;
            Message msg = Message.obtain();
            msg.what = ClientHandler.TYPE_DISPATCH;
            msg.obj = buffer;
            if(thread != null) {
                ClientHandler h = thread.awaitHandler();
                if(h != null) {
                    h.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void binderDied() {
        synchronized(owner.clients) {
            owner.clients.remove(binder.asBinder());
        }
        release();
    }
}
