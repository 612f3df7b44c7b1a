package org.welmetra.android.robot;

/**
 * One peripheral as the pollers know it: the channel it was reported on, its type and its id.
 */
final class PeripheralKey
{

    final int channel;
    final int type;
    final int id;

    PeripheralKey(int channel, int type, int id)
    {
        this.channel = channel;
        this.type = type;
        this.id = id;
    }
}
