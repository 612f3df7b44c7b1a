/*
 * Keeps one death link per remote data source, keyed by the source's binder, and calls onOpen on
 * the RobotController when a registration finds the map empty and onClose when an unregister
 * leaves it empty. register and unregister change the map, pollSources drains each source into the
 * robot, and a source whose process dies is dropped by its DeathLink. Every access to the map is
 * synchronized on the map itself, which DeathLink also locks.
 */
package org.welmetra.android.clip;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.welmetra.android.client.IDataSource;

public final class BinderRegistry {
    private final RobotController service;
    /**
     * Raw map from IBinder to DeathLink; package-visible so DeathLink can remove entries under the
     * same lock.
     */
    final HashMap connections;

    BinderRegistry( RobotController service) {
        this.connections = new HashMap();
        this.service = service;
    }

    public void releaseAll() {
        synchronized (this.connections) {
            Iterator itConn = this.connections.values().iterator();

            while (itConn.hasNext()) {
                DeathLink link = (DeathLink) itConn.next();
                try {
                    link.listener.asBinder().unlinkToDeath(link, 0);
                } catch (NoSuchElementException e) {
                }
            }
            this.connections.clear();
        }
    }

    public boolean register(IDataSource listener) {
        if (listener == null) {
            return false;
        }
        synchronized (this.connections) {
            // onOpen runs before the link is tried, so a failed first registration is paired with
            // the onClose in the catch below.
            if (this.connections.isEmpty()) {
                this.service.onOpen();
            }
            IBinder binder = listener.asBinder();
            // A source already registered keeps its existing link and the call still returns true.
            if (this.connections.get(binder) == null) {
                DeathLink link = new DeathLink(this, this.service, listener);
                try {
                    binder.linkToDeath(link, 0);
                    this.connections.put(binder, link);
                } catch (RemoteException e) {
                    if (this.connections.isEmpty()) {
                        this.service.onClose();
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Writes each source's buffer to the robot while the map lock is held.
     */
    public void pollSources() {
        synchronized (this.connections) {
            Iterator itConn = this.connections.values().iterator();
            while (itConn.hasNext()) {
                ((DeathLink) itConn.next()).deliver();
            }
        }
    }

    public boolean unregister(IDataSource listener) {
        if (listener == null) {
            return false;
        }
        DeathLink link;
        synchronized (this.connections) {
            // Removal and the empty check share one lock, so onClose fires when this removal
            // leaves the map empty; unlinking happens afterwards outside the lock.
            link = (DeathLink) this.connections.remove(listener.asBinder());
            if (link != null && this.connections.isEmpty()) {
                this.service.onClose();
            }
        }
        if (link == null) {
            return false;
        }
        try {
            // unlinkToDeath throws NoSuchElementException if the link is already gone, and that is
            // ignored.
            link.listener.asBinder().unlinkToDeath(link, 0);
        } catch (NoSuchElementException e) {
        }
        return true;
    }
}
