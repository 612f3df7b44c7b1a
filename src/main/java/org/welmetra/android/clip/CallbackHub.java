/*
 * Registered callback clients, keyed by binder, each own a HubClientConnection with its own looper
 * thread, and a shared DispatchThread is started on registration. sendData and sendCommand hand
 * frames to two separate FrameRingBuffer instances and drop them when no client is registered.
 * register replaces the dispatch thread on every success, and unregister or releaseAll stop it
 * once the map is empty. Per-client threads are stopped outside the map lock in unregister but
 * inside it in releaseAll.
 */
package org.welmetra.android.clip;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.welmetra.android.client.IDataCallback;

/**
 * Fans data and command frames out to IDataCallback clients. Each client gets a HubClientConnection
 * linked to death. The clients map is guarded by locking the map itself.
 */
public final class CallbackHub {

    final HashMap clients;
    
    final FrameRingBuffer dataSender;
    
    final FrameRingBuffer commandSender;
    
    final RobotController service;
    
    /**
     * Volatile so callers read the latest thread; restartWorker and stopWorker clear it before
     * shutting the old one down.
     */
    private volatile DispatchThread worker;

    CallbackHub( RobotController s) {
        this.clients = new HashMap();
        this.dataSender = new FrameRingBuffer( this, 3);
        this.commandSender = new FrameRingBuffer( this, 3);
        this.service = s;
    }

    private void restartWorker() {
        DispatchThread localDispatchThread = this.worker;
        this.worker = null;
        if (localDispatchThread != null) {
            localDispatchThread.shutdown();
        }
        DispatchThread newWorker = new DispatchThread( this);
        newWorker.start();
        this.worker = newWorker;
    }

    private void stopWorker() {
        DispatchThread localDispatchThread = this.worker;
        this.worker = null;
        if (localDispatchThread != null) {
            localDispatchThread.shutdown();
        }
    }

    void releaseAll() {
        synchronized (this.clients) {
            Iterator itClient = this.clients.values().iterator();

            while (itClient.hasNext()) {
            	HubClientConnection connection = (HubClientConnection) itClient.next();
                try {
                    connection.listener.asBinder().unlinkToDeath(connection, 0);
                } catch (NoSuchElementException e) {
                }
                connection.stopThread();
            }
            this.clients.clear();
            stopWorker();
        }
    }

    public void sendData(byte[] data, int len, long time) {
        synchronized (this.clients) {
            // Frames are dropped while no client is registered; the offer itself runs outside the
            // lock.
            if (this.clients.isEmpty()) {
                return;
            }
        }
        this.dataSender.offer(data, len, time);
    }

    public boolean register(IDataCallback listener) {
        if (listener == null) {
            return false;
        }
        synchronized (this.clients) {
            IBinder b = listener.asBinder();
            HubClientConnection conn = (HubClientConnection) this.clients.get(b);
            if (conn == null) {
                conn = new HubClientConnection(this, listener);
                try {
                    b.linkToDeath(conn, 0);
                    this.clients.put(b, conn);
                } catch (RemoteException e) {
                    // The constructor already started the connection's looper thread, so it is
                    // stopped before giving up.
                    conn.stopThread();
                    return false;
                }
            }
            // Runs for new and already-registered clients alike, so each successful call replaces
            // the dispatch thread.
            restartWorker();
            return true;
        }
    }

    public void sendCommand(byte[] data, int len, long time) {
        synchronized (this.clients) {
            if (this.clients.isEmpty()) {
                return;
            }
        }
        this.commandSender.offer(data, len, time);
    }

    public boolean unregister(IDataCallback listener) {
        if (listener == null) {
            return false;
        }
        HubClientConnection conn;
        synchronized (this.clients) {
            conn = (HubClientConnection) this.clients.remove(listener.asBinder());
            // Checked even when nothing was removed, so unregistering an unknown client while the
            // map is empty still stops the worker.
            if (this.clients.isEmpty()) {
                stopWorker();
            }
        }
        if (conn == null) {
            return false;
        }
        try {
            conn.listener.asBinder().unlinkToDeath(conn, 0);
        } catch (NoSuchElementException e) {
        }
        // stopThread waits on the client's thread, and here it runs after the map lock is
        // released.
        conn.stopThread();
        return true;
    }
}
