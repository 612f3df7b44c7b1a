package org.welmetra.android.action;

import android.os.IBinder;
import android.os.RemoteException;

import org.welmetra.android.client.IDataCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;

/** Callback registry that can broadcast data to all registered clients. */
public final class CallbackRegistry
{
    /**
     * Maps each client's IBinder to its CallbackDeathRecipient. Every access locks this map,
     * including the removal in CallbackDeathRecipient.binderDied.
     */
    final HashMap callbacks;

    public CallbackRegistry()
    {
        this.callbacks = new HashMap();
    }

    /** Unregister (remove) all callback client references. */
    public void unregisterAll()
    {
        synchronized (this.callbacks)
        {
            for (CallbackDeathRecipient callback : (Collection<CallbackDeathRecipient>)this.callbacks.values())
            {
                try
                {
                    // unlinkToDeath throws NoSuchElementException when the recipient is no longer
                    // linked; the entry is still cleared below.
                    callback.callback.asBinder().unlinkToDeath(callback, 0);
                }
                catch (NoSuchElementException ex)
                {
                    // Not linked any more
                }
            }
            this.callbacks.clear();
        }
    }

    /** Broadcast audio to all registered callback clients. */
    public void broadcastAudio(byte[] audio, long timestamp)
    {
        if (audio != null)
        {
            synchronized (this.callbacks)
            {
                for (CallbackDeathRecipient callback : (Collection<CallbackDeathRecipient>)this.callbacks.values())
                {
                    // Runs while holding the map lock, so registration and death removal wait
                    // until every client has been sent the data. sendAudio swallows per-client
                    // failures, so the loop reaches every client.
                    callback.sendAudio(audio, timestamp);
                }
            }
        }
    }

    /** Register a callback binder reference.
     * @return false if the callback is null or the link to the binder interface object
     *         ({@link IDataCallback}) fails */
    public boolean register(IDataCallback callback)
    {
        if (callback == null)
            return false;

        synchronized (this.callbacks)
        {
            IBinder binder = callback.asBinder();
            // Keyed by binder, so registering the same client twice keeps the first recipient and
            // still returns true.
            CallbackDeathRecipient existingCallback = (CallbackDeathRecipient)this.callbacks.get(binder);

            // Register the callback if it did not exist in the map already
            if (existingCallback == null)
            {
                existingCallback = new CallbackDeathRecipient(this, callback);
                try
                {
                    // Linked before insertion: if the binder is already dead, linkToDeath throws
                    // RemoteException and nothing is stored.
                    binder.linkToDeath(existingCallback, 0);
                    this.callbacks.put(binder, existingCallback);
                }
                catch (RemoteException ex)
                {
                    return false;
                }
            }
            return true;
        }
    }

    /** Unregister a callback binder reference. */
    public boolean unregister(IDataCallback callback)
    {
        if (callback == null)
            return false;

        CallbackDeathRecipient existingCallback;
        synchronized (this.callbacks)
        {
            // Removed under the lock, then unlinked outside it.
            existingCallback = (CallbackDeathRecipient)this.callbacks.remove(callback.asBinder());
        }

        // Returns false when the binder was never registered or was already removed by binderDied.
        if (existingCallback == null)
            return false;

        try
        {
            existingCallback.callback.asBinder().unlinkToDeath(existingCallback, 0);
        }
        catch (NoSuchElementException ex)
        {
            // Not linked any more
        }
        return true;
    }
}
