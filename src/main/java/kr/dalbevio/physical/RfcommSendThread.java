/*
 * Every 40 ms, asks service.readValue to fill a 25-byte buffer and writes the returned length
 * through channel.writeBytes with the flag true. The channel is the one given at construction, and
 * the thread does nothing when it is null.
 */
package kr.dalbevio.physical;

import android.util.Log;

final class RfcommSendThread extends Thread
{
    private final RobotSender channel;
    final BluetoothRobotService service;
    private final byte[] buffer;
    private volatile boolean cancelled = false;

    RfcommSendThread(BluetoothRobotService service, RobotSender channel)
    {
        super();
        this.service = service;
        this.channel = channel;
        // readValue receives this same buffer on every step and returns how many of its bytes to
        // send.
        this.buffer = new byte[25];
    }

    void cancel()
    {
        cancelled = true;
        interrupt();
        Log.v ("WelmeTra", "[RobotService: SendThread] " + getId() + " cancel");
    }

    @Override
    public void run()
    {
        if (channel != null)
        {
            Log.v("WelmeTra", "[RobotService: SendThread] " + getId() + " THREAD start");

            long time = System.currentTimeMillis();

            byte[] bufferLocal = buffer;

            while (!cancelled && !isInterrupted())
            {
                if (System.currentTimeMillis() > time)
                {
                    int len = service.readValue(bufferLocal);

                    if (cancelled)
                    {
                        break;
                    }

                    if (bufferLocal != null)
                    {
                        channel.writeBytes(bufferLocal, len, true);
                    }

                    // time advances from the start rather than from now. A write that blocks 100
                    // ms is followed by two immediate steps to catch up.
                    time += 40;
                }

                if (cancelled)
                {
                    break;
                }

                try
                {
                    // The 10 ms sleep bounds how late a step can start, aside from the time each
                    // step takes.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }

            Log.v("WelmeTra", "[RobotService: SendThread] " + getId() + " THREAD end");
        }
    }
}
