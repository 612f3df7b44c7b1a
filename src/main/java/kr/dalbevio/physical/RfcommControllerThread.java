/*
 * Per-connection control loop. It raises its own priority, waits 1 s, sends five identical
 * extended events carrying the device id, and then runs a step every 20 ms. Each step polls
 * eventHub, pushes raw data to dataHolder when it has clients, and calls applyMode with the latest
 * sensorValue. The schedule is fixed from the start time, so late steps are caught up back to
 * back. The loop checks the clock every 5 ms.
 */
package kr.dalbevio.physical;

import android.os.Process;
import android.util.Log;

final class RfcommControllerThread extends Thread
{
    final BluetoothRobotService service;
    private volatile boolean cancelled = false;

    RfcommControllerThread(BluetoothRobotService service)
    {
        super();
        this.service = service;
    }

    /**
     * The interrupt also cuts short the initial 1 s wait, and the cancelled check after it then
     * skips the whole loop.
     */
    void cancel()
    {
        cancelled = true;
        interrupt();
        Log.v("WelmeTra", "[RobotService: ControllerThread] cancel");
    }

    @Override
    public void run()
    {
        Log.v("WelmeTra", "[RobotService: ControllerThread] " + getId() + " THREAD start");

        // Ahead of normal app threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        try
        {
            // An interrupt here is swallowed; the cancelled flag decides whether the loop runs.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }

        if (!cancelled)
        {
            int deviceId  = service.getDeviceId();

            service.channel.onExtendedEvent(1, deviceId, deviceId, 0, null);
            service.channel.onExtendedEvent(1, deviceId, deviceId, 0, null);
            service.channel.onExtendedEvent(1, deviceId, deviceId, 0, null);
            service.channel.onExtendedEvent(1, deviceId, deviceId, 0, null);
            service.channel.onExtendedEvent(1, deviceId, deviceId, 0, null);

            long time = System.currentTimeMillis();

            // Run one control step every 20 ms
            while (!cancelled && !isInterrupted())
            {
                // Example: starting at t0, a step runs once the clock passes t0 and time becomes
                // t0+20. If that step takes 50 ms, the clock is past both t0+20 and t0+40, so two
                // more steps run with only the 5 ms sleeps between them.
                if (System.currentTimeMillis() > time)
                {
                    service.eventHub.pollSources();

                    if (cancelled)
                    {
                        break;
                    }

                    if (service.dataHolder.hasClients())
                    {
                        long time2 = System.nanoTime();
                        service.dataHolder.push(service.getRawData(), time2);
                    }

                    if (cancelled)
                    {
                        break;
                    }

                    // Uses the last byte written by the receive thread, or 0 before any target-1
                    // frame has arrived.
                    service.applyMode(service.sensorValue);

                    time += 20;
                }

                if (cancelled)
                {
                    break;
                }

                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }

            Log.v("WelmeTra", "[RobotService: ControllerThread] " + getId() + " THREAD end");
        }
    }
}
