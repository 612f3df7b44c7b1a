/*
 * Fans pushed data out to remote callbacks. push queues the data into a three-slot ring, and a
 * dispatch thread drains it to every connection in the clients map, which is keyed by the
 * callback's binder. register, unregister and stopAll manage both the clients and the lifetime of
 * that thread.
 */
package org.welmetra.android.clip;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.welmetra.android.client.IDataCallback;

public final class ClipBroadcaster {
    private volatile BroadcastDispatchThread dispatcher;
    final HashMap clients = new HashMap();
    /**
     * Holds three packets; push silently drops data while all three are unconsumed.
     */
    final PacketRing buffer = new PacketRing(this, 3);

    /**
     * Replaces any running dispatcher with a fresh thread, so each successful register call
     * restarts dispatching.
     */
    private void startDispatcher() {
        BroadcastDispatchThread d = dispatcher;
        dispatcher = null;
        if(d != null) {
            d.shutdown();
        }
        d = new BroadcastDispatchThread(this);
        d.start();
        dispatcher = d;
    }

    private void stopDispatcher() {
        BroadcastDispatchThread d = dispatcher;
        dispatcher = null;
        if(d != null) {
            d.shutdown();
        }
    }

    void stopAll() {
        synchronized(clients) {
            Iterator i = clients.values().iterator();
            while(i.hasNext()) {
                ClientConnection conn = (ClientConnection)i.next();
                try {
                    // Unlinking may throw if the recipient is not linked; that is ignored so the
                    // remaining clients are still released.
                    conn.binder.asBinder().unlinkToDeath(conn, 0);
                } catch(NoSuchElementException ignore) {}
                conn.release();
            }
            clients.clear();
            stopDispatcher();
        }
    }

    public void push(byte[] data, long timestamp) {
        buffer.offer(data, timestamp);
    }

    boolean register(IDataCallback cb) {
        if(cb == null) {
            return false;
        }
        synchronized(clients) {
            IBinder b = cb.asBinder();
            ClientConnection conn = (ClientConnection)clients.get(b);
            if(conn == null) {
                conn = new ClientConnection(this, cb);
                try {
                    // The connection is stored only after the death link succeeds. Otherwise its
                    // already-started looper thread is released and registration fails.
                    b.linkToDeath(conn, 0);
                    clients.put(b, conn);
                } catch(RemoteException ignore) {
                    conn.release();
                    return false;
                }
            }
            startDispatcher();
            return true;
        }
    }

    public boolean hasClients() {
        synchronized(clients) {
            return !clients.isEmpty();
        }
    }

    boolean unregister(IDataCallback cb) {
        if(cb == null) {
            return false;
        }
        ClientConnection conn = null;
        synchronized(clients) {
            conn = (ClientConnection)clients.remove(cb.asBinder());
            if(clients.isEmpty()) {
                stopDispatcher();
            }
        }
        // Release runs outside the clients lock because it joins the client's thread.
        if(conn == null) {
            return false;
        }
        try {
            conn.binder.asBinder().unlinkToDeath(conn, 0);
        } catch(NoSuchElementException ignore) {}
        conn.release();
        return true;
    }
}
