package org.welmetra.android.client;

/** A client's packet source, polled by the service. */
interface IDataSource {
    byte[] readBuffer();

    byte[] readRange(int from, int to);
}
