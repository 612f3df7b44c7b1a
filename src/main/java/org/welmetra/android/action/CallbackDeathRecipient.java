package org.welmetra.android.action;

import android.os.IBinder;

import org.welmetra.android.client.IDataCallback;

/** This {@link IBinder.DeathRecipient} has a link to the death of the subscribed client and can send the audio to the client. */
final class CallbackDeathRecipient implements IBinder.DeathRecipient
{
    final CallbackRegistry registry;
    final IDataCallback callback;

    CallbackDeathRecipient(CallbackRegistry registry, IDataCallback callback)
    {
        this.registry = registry;
        this.callback = callback;
    }

    /** Send audio to the Android service client via the {@link IDataCallback} interface. */
    void sendAudio(byte[] audio, long timestamp)
    {
        try
        {
            // Any exception from one client is swallowed, so a broadcast loop carries on to the
            // others.
            this.callback.sendData(audio, timestamp);
        }
        catch (Exception ex)
        {
            // Failures of a single client are ignored
        }
    }

    /** Remove ourselves from the main recipients! */
    @Override
    public void binderDied()
    {
        // Runs when the client's binder dies. Takes the same map lock as the registry and removes
        // this entry by its binder key.
        synchronized (this.registry.callbacks)
        {
            this.registry.callbacks.remove(this.callback.asBinder());
        }
    }
}
