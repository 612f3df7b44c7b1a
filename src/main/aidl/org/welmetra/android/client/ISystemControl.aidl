package org.welmetra.android.client;

/** The control side of a robot service: which robot to connect, connect or not, restart. */
interface ISystemControl {
    void setConfig(String deviceName, String address, String targetPackage);

    void enableService(boolean enable);

    void restart();
}
