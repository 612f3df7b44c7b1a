package org.welmetra.android.client;

import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;

/** The data side of a robot service: sensor callbacks, state observers and command sources. */
interface IRobotListener {
    void registerCallback(IDataCallback callback);

    void unregisterCallback(IDataCallback callback);

    void addObserver(IDataCallback callback);

    void removeObserver(IDataCallback callback);

    void registerSource(IDataSource source);

    void unregisterSource(IDataSource source);
}
