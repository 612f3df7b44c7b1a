/*
 * Registration goes through the source's binder. register links a ServiceDeathWatcher to that
 * binder's death, so the watcher's binderDied removes the entry by itself. unregister and clearAll
 * unlink explicitly. dispatch has every watcher feed its source's buffer into the given service.
 * All map access synchronizes on the map, which ServiceDeathWatcher also locks.
 */
package org.welmetra.android.action;

import android.os.IBinder;
import android.os.RemoteException;

import org.welmetra.android.client.IDataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Keeps registered data sources by binder and drops them when their process dies.
 */
public final class DataSourceRegistry
{
    /**
     * Keys are IBinder objects rather than IDataSource proxies, so two proxies for the same binder
     * count as one entry.
     */
    final HashMap recipients;

    public DataSourceRegistry()
    {
        recipients = new HashMap();
    }

    public void clearAll()
    {
        synchronized(recipients)
        {
            ServiceDeathWatcher watcher;
            for(Iterator iterator = recipients.values().iterator(); iterator.hasNext();)
            {
                watcher = (ServiceDeathWatcher)iterator.next();
                try
                {
                    watcher.callback.asBinder().unlinkToDeath(watcher, 0);
                }
                catch(NoSuchElementException nosuchelementexception) { }
            }

            recipients.clear();
        }
    }

    public void dispatch(ActionService service)
    {
        synchronized(recipients)
        {
            ServiceDeathWatcher watcher;
            // Each deliver runs while the lock is held, so remote readBuffer calls finish before
            // any register, unregister or death removal can change the map.
            for(Iterator iterator = recipients.values().iterator(); iterator.hasNext(); watcher.deliver(service))
                watcher = (ServiceDeathWatcher)iterator.next();
        }
    }

    public boolean register(IDataSource source)
    {
        if(source == null)
            return false;
        synchronized(recipients)
        {
            IBinder ibinder = source.asBinder();
            // A duplicate registration returns true without linking a second watcher.
            if(recipients.get(ibinder) == null)
            {
                ServiceDeathWatcher watcher = new ServiceDeathWatcher(this, source);
                try
                {
                    ibinder.linkToDeath(watcher, 0);
                    recipients.put(ibinder, watcher);
                }
                catch(RemoteException remoteexception)
                {
                    // linkToDeath throws when the binder's process is already gone. In that case
                    // nothing is stored.
                    return false;
                }
            }
            return true;
        }
    }

    public boolean unregister(IDataSource source)
    {
        if(source == null)
            return false;
        ServiceDeathWatcher watcher;
        synchronized(recipients)
        {
            watcher = (ServiceDeathWatcher)recipients.remove(source.asBinder());
        }
        // The unlink happens outside the lock. NoSuchElementException, which unlinkToDeath throws
        // when no link exists, is ignored.
        if(watcher == null)
            return false;
        try
        {
            watcher.callback.asBinder().unlinkToDeath(watcher, 0);
        }
        catch(NoSuchElementException nosuchelementexception) { }
        return true;
    }
}
