package org.welmetra.android.client;

import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;

/** An action service's clients: callbacks that get its output, sources it reads settings from. */
interface IEventRegistry {
    void addCallback(IDataCallback callback);

    void removeCallback(IDataCallback callback);

    void addSource(IDataSource source);

    void removeSource(IDataSource source);
}
