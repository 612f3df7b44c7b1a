/*
 * Reads raw bytes from the RFCOMM socket on its own thread and hands each chunk, stamped with
 * System.nanoTime, to the StreamReceiver returned by service.convertToPhysical. It passes itself
 * to convertToPhysical as the FrameCallback. onPacket receives the parsed frames. Target-1 frames
 * go to link.sendData, and one byte from them is stored in service.sensorValue. Target-2 frames go
 * to link.sendCommand. End of stream, or a read error while not cancelled, calls
 * service.connectionLost.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;

final class ReceiveThread extends Thread implements FrameCallback
{
    final BluetoothRobotService service;
    private final BluetoothSocket socket;
    /**
     * One read fills at most 1024 bytes, and the buffer is reused for every read.
     */
    private final byte[] buffer;
    /**
     * Captured once from service.getStatus() when the thread is built, so later status changes do
     * not affect this thread.
     */
    private final int valueIndex;
    private volatile boolean cancelled = false;


    ReceiveThread(BluetoothRobotService service, BluetoothSocket socket)
    {
        super();

        this.service = service;
        this.socket = socket;
        this.valueIndex = service.getStatus();
        this.buffer = new byte[1024];
    }

    /**
     * Only sets the flag and does not interrupt. A blocked read returns when data arrives or the
     * socket is closed, and the loop then sees the flag.
     */
    void cancel()
    {
        this.cancelled = true;
        Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " cancel");
    }

    @Override
    public void onPacket(int target, byte[] buffer, int len, long timestamp)
    {
        if (target == 1)
        {
            if (service.link != null)
            {
                service.link.sendData(buffer, len, timestamp);
            }
            // The byte is sign-extended, so values 0x80 to 0xFF are stored as -128 to -1.
            service.sensorValue = buffer[valueIndex];
        }
        else if (target == 2)
        {
            if (service.link != null)
            {
                service.link.sendCommand(buffer, len, timestamp);
            }
        }
    }

    @Override
    public void run()
    {
        if (socket != null)
        {
            InputStream in = null;

            Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " THREAD start");

            StreamReceiver receiver = service.convertToPhysical(this);

            while (!cancelled)
            {
                // The stream is obtained once. If getting it fails, the next loop pass tries
                // again.
                if (in == null)
                {
                    try
                    {
                        in = socket.getInputStream();
                    }
                    catch (Exception e)
                    {
                        Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " error in getting input stream: " + e.getMessage());
                        continue;
                    }
                }

                if (cancelled)
                {
                    break;
                }

                try
                {
                    int len = in.read(buffer);

                    // Checked again after read returns, so data that arrives after cancel is
                    // dropped and no reconnect is triggered.
                    if (cancelled)
                    {
                        break;
                    }

                    if (len < 0)
                    {
                        Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " end of stream");
                        service.connectionLost(socket);
                        break;
                    }

                    if (len > 0)
                    {
                        long time = System.nanoTime();
                        receiver.onData(buffer, len, time);
                    }
                }
                catch (Exception e)
                {
                    Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " error in reading" + e.getMessage() );
                    // A read error after cancel is expected from closing the socket during
                    // teardown, so the loop exits without reconnecting.
                    if (!cancelled)
                    {
                        service.connectionLost(socket);
                    }
                    break;
                }
            }

            Log.v ("WelmeTra", "[RobotService: ReceiveThread] " + getId() + " THREAD end");
        }
    }
}
