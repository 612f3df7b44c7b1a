/*
 * Death recipient for one registered data source. binderDied removes the source from its registry
 * under the registry's map lock, and deliver passes the source's buffer to a service's
 * parseSettings.
 */
package org.welmetra.android.action;

import android.os.IBinder;

import org.welmetra.android.client.IDataSource;

final class ServiceDeathWatcher
    implements IBinder.DeathRecipient
{
    final DataSourceRegistry owner;
    final IDataSource callback;

    ServiceDeathWatcher(DataSourceRegistry registry, IDataSource iDSrc)
    {
        owner = registry;
        callback = iDSrc;
    }

    void deliver(ActionService service)
    {
        try {
            // Any exception from the remote read or the parse is swallowed, so one failing source
            // does not stop dispatch over the others.
            service.parseSettings(callback.readBuffer());
        }catch(Exception e){}
    }

    @Override
    public void binderDied()
    {
        synchronized(owner.recipients)
        {
            owner.recipients.remove(callback.asBinder());
        }
    }
}
