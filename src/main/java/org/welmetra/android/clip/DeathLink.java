/*
 * Death recipient for one IDataSource: it pulls that source's buffer into the robot on each poll
 * and removes its own registry entry when the source's process dies.
 */
package org.welmetra.android.clip;

import android.os.IBinder;

import org.welmetra.android.client.IDataSource;

final class DeathLink implements IBinder.DeathRecipient {

    final BinderRegistry registry;
    
    private final RobotController service;
    
    final IDataSource listener;

    DeathLink( BinderRegistry registry,  RobotController service,  IDataSource listener) {
        this.registry = registry;
        this.service = service;
        this.listener = listener;
    }

    void deliver() {
        try {
        	// Any failure while reading or writing the buffer is swallowed, so one client cannot
        	// abort pollSources.
        	service.writeRaw(this.listener.readBuffer());
        } catch (Exception e) {
        }
    }

    @Override
    public void binderDied() {
        // Locks the same map object as BinderRegistry, so this removal cannot interleave with
        // iteration there.
        synchronized (this.registry.connections) {
        	this.registry.connections.remove(this.listener.asBinder());
        }
    }
}
