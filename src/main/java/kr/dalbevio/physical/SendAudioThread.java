/*
 * Calls channel.sendNext every 5 ms on its own thread until it is cancelled or interrupted. It
 * checks the clock every 1 ms. The channel is fixed at construction, so each new connection needs
 * a new thread, which startSendAudioThread supplies.
 */
package kr.dalbevio.physical;

import android.util.Log;

final class SendAudioThread extends Thread
{
    private final RobotSender channel;
    final BluetoothRobotService service;
    private volatile boolean cancelled = false;

    SendAudioThread(BluetoothRobotService service, RobotSender channel)
    {
        super();
        this.service = service;
        this.channel = channel;
    }

    void cancel()
    {
        this.cancelled = true;
        interrupt();
        Log.v ("WelmeTra", "[RobotService: SendAudioThread] " + getId() + " cancel");
    }

    @Override
    public void run()
    {
        if (channel != null)
        {
            Log.v ("WelmeTra", "[RobotService: SendAudioThread] " + getId() + " THREAD start");

            long time = System.currentTimeMillis();

            while (!cancelled && !isInterrupted())
            {
                if (System.currentTimeMillis() > time)
                {
                    channel.sendNext();
                    // The schedule counts from the start time. If sendNext blocks for 20 ms, about
                    // four calls follow back to back before the pace returns to one every 5 ms.
                    time += 5;
                }

                if (cancelled)
                {
                    break;
                }

                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }

            Log.v ("WelmeTra", "[RobotService: SendAudioThread] " + getId() + " THREAD end");
        }
    }
}
