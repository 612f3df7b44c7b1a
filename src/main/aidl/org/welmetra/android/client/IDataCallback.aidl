package org.welmetra.android.client;

/** Data that a robot service sends to its clients: peripheral frames and robot packets. */
interface IDataCallback {
    void sendFrame(int type, int id, in byte[] data, long time);

    void sendData(in byte[] data, long time);
}
