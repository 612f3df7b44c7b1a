/*
 * Runs the connection loop while not cancelled, not interrupted and settings.getRequestState() is
 * nonzero. Each pass enables Bluetooth and waits until it is on, then looks for the target address
 * among the bonded devices. If the robot is not bonded, it registers DeviceFoundReceiver, starts
 * discovery if idle, sleeps 1 s and repeats. Once the robot is bonded, it stops scanning, creates
 * a socket and connects. On success it publishes the socket and a new RobotSender to the service,
 * starts the worker threads and exits; on failure it sleeps 1 s and retries. cancelled is checked
 * between steps, and every exit path unregisters the receiver, stops discovery and releases the
 * service's reference if it still points here.
 */
package kr.dalbevio.physical;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

import org.welmetra.android.util.BluetoothHelper;

final class RfcommConnectThread extends Thread
{
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Registered at most once per thread and removed when a bonded device is found or when run
     * ends.
     */
    private BroadcastReceiver scanReceiver;
    final String address;
    final BluetoothRobotService service;
    private volatile boolean cancelled = false;

    RfcommConnectThread (BluetoothRobotService service, BluetoothAdapter adapter, String address)
    {
        super();
        this.service = service;
        bluetoothAdapter = adapter;
        this.address = address;
    }

    /**
     * Tries an insecure socket by direct call on API 10 and above, or by reflection below it. If
     * that attempt fails, it falls back to a secure socket. Returns null only for a null device or
     * when every attempt throws.
     */
    @SuppressLint("NewApi")
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device)
    {
        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION createBluetoothSocket start");
        BluetoothSocket created = null;
        if (device != null)
        {
            if (Build.VERSION.SDK_INT >= 10)
            {
                try
                {
                    created = device.createInsecureRfcommSocketToServiceRecord(BluetoothRobotService.SERIAL_PORT_UUID);
                    // If this log line throws, the exception is caught like a creation failure and
                    // the next attempt runs.
                    Log.v("WelmeTra", "[RobotService: ConnectThread] 1: " + getId() + " created socket to " + created.getRemoteDevice().getName ());
                    return created;
                }
                catch (Exception e)
                {
                    Log.e("WelmeTra", "[RobotService: ConnectThread] 1: " + getId() + " Fail to create socket");
                }
            }
            else
            {
                // Below API level 10 the insecure socket is created through reflection
                try
                {
                    created = (BluetoothSocket) BluetoothDevice.class
                            .getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class)
                            .invoke(device, BluetoothRobotService.SERIAL_PORT_UUID);
                    Log.v("WelmeTra", "[RobotService: ConnectThread] 2: " + getId() + " created socket to " + created.getRemoteDevice().getName ());
                    return created;
                }
                catch (Exception e)
                {
                    Log.e("WelmeTra", "[RobotService: ConnectThread] 2: " + getId() + " Fail to create socket");
                }
            }

            // Fall back to a secure socket
            try
            {
                created = device.createRfcommSocketToServiceRecord(BluetoothRobotService.SERIAL_PORT_UUID);
                Log.v("WelmeTra", "[RobotService: ConnectThread] 3: " + getId() + " created socket to " + created.getRemoteDevice().getName ());
            }
            catch (Exception e)
            {
                Log.e("WelmeTra", "[RobotService: ConnectThread] 3: " + getId() + " Fail to create socket");
                created = null;
            }
        }
        return created;
    }

    private void registerBroadcast()
    {
        if (scanReceiver == null)
        {
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION registerBroadcast start");
            scanReceiver = new DeviceFoundReceiver (RfcommConnectThread.this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            service.getContext().registerReceiver(scanReceiver, filter);
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION registerBroadcast end");
        }
    }

    /**
     * On failure the socket is closed here, so the caller only sees false. It returns true only if
     * connect() returned normally.
     */
    private boolean connectBluetoothSocket(BluetoothSocket socket)
    {
        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION connectBluetoothSocket start");
        boolean connected = false;
        try
        {
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " connecting socket...");
            socket.connect();
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " connected to " + socket.getRemoteDevice().getName ());
            connected = true;
        }
        catch (Exception e)
        {
            Log.e("WelmeTra", "[RobotService: ConnectThread] " + getId() + " fail to connect " + e.getMessage());
            try
            {
                socket.close();
            }
            catch (Exception e2)
            {
            }
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " return false: fail to connect");
            connected = false;
        }
        return connected;
    }

    /**
     * Requests enabling on every call, then polls the adapter state once per second. It returns on
     * STATE_ON, on cancel or on interrupt. The caller rechecks cancelled because this method can
     * return without the adapter being on.
     */
    private void waitForBluetoothEnabled()
    {
        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION waitForBluetoothEnabled start");
        BluetoothHelper.enableBluetooth();
        while (!cancelled)
        {
            int state = bluetoothAdapter.getState();
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " bluetooth state: " + state);

            if (cancelled)
            {
                break;
            }

            if (state == BluetoothAdapter.STATE_ON)
            {
                Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " bluetooth enabled");
                break;
            }

            if (cancelled)
            {
                break;
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }

        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION waitForBluetoothEnabled end");
    }

    /**
     * Rejects malformed addresses via checkBluetoothAddress. Only bonded devices are returned, so
     * a robot that is in range but unpaired yields null, which sends the loop into the discovery
     * branch.
     */
    private BluetoothDevice findBluetoothDevice()
    {
        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " FUNCTION findBluetoothDevice start");
        String targetAddress = address;
        if ((targetAddress != null) && (BluetoothAdapter.checkBluetoothAddress(targetAddress)))
        {
            if (bluetoothAdapter.getRemoteDevice(targetAddress) != null)
            {
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                if (devices != null)
                {
                    for (BluetoothDevice device : devices)
                    {
                        if (targetAddress.equals(device.getAddress()))
                        {
                            Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " robot device found");
                            return device;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the flag and interrupts the thread so that any of the 1 s sleeps end at once.
     */
    void cancel(boolean disconnect)
    {
        cancelled = true;
        interrupt();
        Log.v ("WelmeTra", "[RobotService: ConnectThread] " + getId() + " cancel");
    }

    @Override
    public void run()
    {
        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " THREAD start");
        while (!cancelled && !isInterrupted() && service.settings.getRequestState() != 0)
        {
            service.setConnectionState(1);

            if (cancelled)
            {
                break;
            }

            waitForBluetoothEnabled();

            if (cancelled)
            {
                break;
            }

            BluetoothDevice device  = findBluetoothDevice();

            if (cancelled)
            {
                break;
            }

            if (device == null)
            {
                registerBroadcast();

                if (cancelled)
                {
                    break;
                }

                // Discovery is started only when it is not already running, so repeated passes do
                // not restart an ongoing scan.
                if (!bluetoothAdapter.isDiscovering())
                {
                    Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " BLUETOOTH scanning...");
                    bluetoothAdapter.startDiscovery();
                }

                if (cancelled)
                {
                    break;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    break;
                }

                if (cancelled)
                {
                    break;
                }
            }
            else
            {
                // The robot is bonded, so the scan receiver is no longer needed. Errors from
                // unregistering are ignored.
                if (scanReceiver != null)
                {
                    try
                    {
                        service.getContext().unregisterReceiver(scanReceiver);
                    }
                    catch (Exception e)
                    {
                    }
                    scanReceiver = null;
                }

                if (bluetoothAdapter.isDiscovering())
                {
                    bluetoothAdapter .cancelDiscovery();
                }

                if (cancelled)
                {
                    break;
                }

                BluetoothSocket temp = createBluetoothSocket(device);

                if (cancelled)
                {
                    break;
                }

                // When every socket attempt failed, the loop starts its next pass immediately,
                // without the 1 s sleep.
                if (temp != null)
                {
                    if (connectBluetoothSocket(temp))
                    {
                        // The socket is published before the state changes and before any worker
                        // starts, because startReceiveThread reads service.socket.
                        service.socket = temp;

                        if (cancelled)
                        {
                            break;
                        }

                        service.resetBatteryLevel();
                        service.setConnectionState(2);

                        if (cancelled)
                        {
                            break;
                        }

                        // The channel is assigned before the controller, send and audio threads
                        // start, because all three use service.channel.
                        service.channel = new RobotSender (service, temp);

                        // The controller starts first, which flushes and resets, then the senders,
                        // then the receiver.
                        service.startControllerThread();

                        service.startSendThread();
                        service.startSendAudioThread();
                        service.startReceiveThread();

                        // After a successful connect the thread ends, and the cleanup below runs.
                        break;
                    }
                    else
                    {
                        if (cancelled)
                        {
                            break;
                        }

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }
            }
        }

        // Runs on every exit path (success, cancel, interrupt or a zero request state), so the
        // receiver and scan never outlive the thread.
        if (scanReceiver != null)
        {
            try
            {
                service.getContext().unregisterReceiver(scanReceiver);
            }
            catch (Exception e) {
            }
            scanReceiver = null;
        }

        if (bluetoothAdapter.isDiscovering())
        {
            bluetoothAdapter.cancelDiscovery();
        }

        // Clears the slot only if no newer connect thread has replaced this one.
        if (service.connectThread == this)
        {
            service.connectThread = null;
        }

        Log.v("WelmeTra", "[RobotService: ConnectThread] " + getId() + " THREAD end");
    }
}
