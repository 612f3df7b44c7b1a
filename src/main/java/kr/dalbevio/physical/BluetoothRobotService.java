/*
 * Manages a Bluetooth RFCOMM link to a robot on top of RobotController. connect stores the address
 * and starts an RfcommConnectThread. When that thread connects, it writes socket and channel back
 * into this object and calls the start methods for the controller, send, audio-send and receive
 * threads. Each thread slot has its own lock, and every start method cancels the thread already in
 * its slot before installing a new one, so only one thread per slot is referenced at a time.
 * connectionLost stops the writers, closes the socket and starts a fresh connect thread.
 * onConnectionChanged tears everything down, including the connect and receive threads.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.welmetra.android.application.RuntimeState;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.clip.RobotController;
import org.welmetra.android.util.ChannelManager;

public abstract class BluetoothRobotService extends RobotController
{
    /**
     * Fetched lazily on the first connect call. It stays null if the device has no Bluetooth
     * adapter, and connect then returns false.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Written by RfcommConnectThread only after socket.connect() succeeds. startReceiveThread
     * reads it, and onConnectionChanged closes it.
     */
    BluetoothSocket socket;
    protected String address;
    /**
     * Package-visible so that RfcommConnectThread can clear it at the end of run, but only while
     * it still points at that same thread.
     */
    RfcommConnectThread connectThread;
    private RfcommSendThread sendThread;
    private SendAudioThread sendAudioThread;
    private ReceiveThread receiveThread;
    private RfcommControllerThread controllerThread;

    /**
     * Created by the connect thread once per successful connection. The send and audio threads
     * capture it at construction, and stopSendThread finalises and cancels it.
     */
    RobotSender channel;
    RuntimeState settings;
    private ChannelManager robotState;
    /**
     * Volatile because the receive thread writes it and the controller thread reads it on every 20
     * ms step. It holds 0 until the first target-1 frame arrives.
     */
    volatile int sensorValue;

    /**
     * Each thread slot has its own lock, so stopping or starting one kind of thread never waits on
     * another kind's lock.
     */
    private final Object connectLock = new Object();
    private final Object sendLock = new Object();
    private final Object audioLock = new Object();
    private final Object receiveLock = new Object();
    private final Object controllerLock = new Object();
    /**
     * Serial-port service UUID used for all three socket-creation attempts in RfcommConnectThread.
     */
    final static UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The context must be the SmartApplication instance; any other Context fails the cast with
     * ClassCastException. Runtime state and the channel manager are taken from it once here.
     */
    protected BluetoothRobotService(Context context, String moduleId)
    {
        super(context, moduleId);
        Log.v ("WelmeTra", "[RobotService] FUNCTION onCreate start");

        SmartApplication application = (SmartApplication) context;
        settings = application.getRuntimeState ();
        robotState = application.getChannelManager();

        Log.v ("WelmeTra", "[RobotService] FUNCTION onCreate end");
    }

    /**
     * Does nothing until connect has set address. The old connect thread is cancelled and joined
     * under connectLock before the replacement starts, so two connect loops never run at the same
     * time. The field is nulled first, so the old thread's end-of-run check finds no match and
     * leaves the slot alone.
     */
    private void startConnectThread()
    {
        if (address != null)
        {
            Log.v("WelmeTra", "[RobotService] FUNCTION startConnectThread start");
            synchronized (connectLock)
            {
                RfcommConnectThread temp = connectThread;
                connectThread = null;
                if (temp != null)
                {
                    Log.v ("WelmeTra", "[RobotService] cancel old thread start in startConnectThread");
                    temp.cancel(false);
                    try
                    {
                        // An interrupt during the join is swallowed, and the new thread is started
                        // regardless.
                        temp.join();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    Log.v ("WelmeTra", "[RobotService] cancel old thread end in startConnectThread");
                }
                temp = new RfcommConnectThread (this, bluetoothAdapter, address);
                temp.start();
                connectThread = temp;
            }
            Log.v("WelmeTra", "[RobotService] FUNCTION startConnectThread end");
        }
    }

    /**
     * Like the other stop methods, this swaps the field to null under the lock and then cancels
     * the thread. cancel only flags and interrupts; the thread is not joined.
     */
    private void stopSendAudioThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION stopSendAudioThread start");
        synchronized (audioLock)
        {
            SendAudioThread temp = sendAudioThread;
            sendAudioThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION stopSendAudioThread end");
    }

    /**
     * ReceiveThread.cancel does not interrupt, so a blocked read ends only once the socket is
     * closed. That is why onConnectionChanged closes the socket after this call.
     */
    private void stopReceiveThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION stopReceiveThread start");
        synchronized (receiveLock)
        {
            ReceiveThread temp = receiveThread;
            receiveThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION stopReceiveThread end");
    }

    private void stopControllerThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION stopControllerThread start");
        synchronized (controllerLock)
        {
            RfcommControllerThread temp = controllerThread;
            controllerThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
            // onFlush runs even when no controller thread existed.
            onFlush();
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION stopControllerThread end");
    }

    /**
     * Close failures are swallowed so that teardown always continues to the next step.
     */
    private void closeBluetoothSocket(BluetoothSocket socket)
    {
        if (socket != null)
        {
            Log.v ("WelmeTra", "[RobotService] FUNCTION closeBluetoothSocket start");
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
            }
            Log.v ("WelmeTra", "[RobotService] FUNCTION closeBluetoothSocket end");
        }
    }

    /**
     * Blocks under connectLock until the connect thread's run has finished. By then that thread
     * has unregistered its scan receiver and cancelled discovery.
     */
    private void stopConnectThread(boolean success)
    {
        Log.v ("WelmeTra", "[RobotService] FUNCTION stopConnectThread start");
        synchronized (connectLock)
        {
            RfcommConnectThread temp = connectThread;
            connectThread = null;
            if (temp != null)
            {
                Log.v ("WelmeTra", "[RobotService] cancel old thread start in stopConnectThread");
                temp.cancel(success);
                try
                {
                    temp.join();
                }
                catch (InterruptedException e)
                {
                }
                Log.v ("WelmeTra", "[RobotService] cancel old thread end in stopConnectThread");
            }
        }
        Log.v ("WelmeTra", "[RobotService] FUNCTION stopConnectThread end");
    }

    /**
     * The channel gets sendFinal(confirmed) and then cancel. The channel field itself is left in
     * place.
     */
    private void stopSendThread(boolean confirmed)
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION stopSendThread start");
        synchronized (sendLock)
        {
            RfcommSendThread temp = sendThread;
            sendThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
            if (channel != null)
            {
                channel.sendFinal(confirmed);
                channel.cancel();
            }
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION stopSendThread end");
    }

    protected ChannelManager getChannelManager()
    {
        return robotState;
    }

    /**
     * Called from ReceiveThread on end of stream or a read error, and runs on that thread. The
     * receive thread is not stopped here because its loop breaks right after this call. The
     * writers are stopped before the socket is closed, and then a new connect thread retries the
     * stored address.
     */
    void connectionLost(BluetoothSocket socket)
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION connectionLost start");
        setConnectionState(3);
        stopControllerThread();
        stopSendThread(false);
        stopSendAudioThread();
        closeBluetoothSocket(socket);
        startConnectThread();
        Log.v("WelmeTra", "[RobotService] FUNCTION connectionLost end");
    }

    /**
     * Full teardown. The connect thread is joined first, so it cannot publish a new socket or
     * start workers once the rest is stopped. Every other thread is then stopped, the socket is
     * closed, and the connection state is set to 4.
     */
    @Override
    protected void onConnectionChanged(boolean success)
    {
        Log.v ("WelmeTra", "[RobotService] FUNCTION disconnect start");

        super.onConnectionChanged(success);

        stopConnectThread(success);
        stopControllerThread();
        stopSendThread(success);
        stopSendAudioThread();
        stopReceiveThread();
        closeBluetoothSocket(socket);

        setConnectionState(4);

        Log.v ("WelmeTra", "[RobotService] FUNCTION disconnect end");
    }

    /**
     * Returns false only when no adapter exists. true means the connect thread was started, not
     * that the robot is connected. onRobotReady and addBatteryListener run before the thread
     * starts.
     */
    @Override
    protected boolean connect(String robotName, String address)
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION connect start: " + robotName + ", " + address);
        boolean result = false;

        if (bluetoothAdapter == null)
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter == null)
        {
            result = false;
        }
        else
        {
            onRobotReady();

            addBatteryListener();

            this.address = address;
            startConnectThread();
            Log.v("WelmeTra", "[RobotService] FUNCTION connect end");
            result = true;
        }

        return result;
    }

    /**
     * The new thread captures the current channel, so channel must already be assigned;
     * RfcommConnectThread does that before calling this.
     */
    void startSendThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION startSendThread start");
        synchronized (sendLock)
        {
            RfcommSendThread temp = sendThread;
            sendThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
            temp = new RfcommSendThread(this, channel);
            temp.start();
            sendThread = temp;
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION startSendThread end");
    }

    /**
     * Same swap-cancel-start pattern as startSendThread, also bound to the channel current at this
     * moment.
     */
    void startSendAudioThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION startSendAudioThread start");
        synchronized (audioLock)
        {
            SendAudioThread temp = sendAudioThread;
            sendAudioThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
            temp = new SendAudioThread(this, channel);
            temp.start();
            sendAudioThread = temp;
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION startSendAudioThread end");
    }

    /**
     * Does nothing while socket is null. The thread reads from whichever socket is stored when it
     * is created.
     */
    void startReceiveThread()
    {
        if (socket != null)
        {
            Log.v("WelmeTra", "[RobotService] FUNCTION startReceiveThread start");
            synchronized (receiveLock)
            {
                ReceiveThread temp = receiveThread;
                receiveThread = null;
                if (temp != null)
                {
                    temp.cancel();
                }
                temp = new ReceiveThread(this, socket);
                temp.start();
                receiveThread = temp;
            }
            Log.v("WelmeTra", "[RobotService] FUNCTION startReceiveThread end");
        }
    }

    /**
     * onFlush and onReset run before the new thread starts, so each controller loop begins from a
     * reset state.
     */
    void startControllerThread()
    {
        Log.v("WelmeTra", "[RobotService] FUNCTION startControllerThread start");
        synchronized (controllerLock)
        {
            RfcommControllerThread temp = controllerThread;
            controllerThread = null;
            if (temp != null)
            {
                temp.cancel();
            }
            onFlush();
            onReset();
            temp = new RfcommControllerThread(this);
            temp.start();
            controllerThread = temp;
        }
        Log.v("WelmeTra", "[RobotService] FUNCTION startControllerThread end");
    }

}
