/*
 * Receives Bluetooth discovery results while RfcommConnectThread scans for a robot that is not yet
 * bonded. When a found device's address matches the connect thread's address, it asks the device
 * to bond through a reflective createBond call. The outcome is not tracked here; the connect
 * thread's bonded-device lookup picks the robot up on a later pass.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DeviceFoundReceiver extends BroadcastReceiver
{
    final RfcommConnectThread connectThread;

    DeviceFoundReceiver (RfcommConnectThread thread)
    {
        super();
        this.connectThread = thread;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            Log.v("WelmeTra", "[RobotService: ConnectThread] " + connectThread.getId() + " BLUETOOTH found in scanning");
            // A missing device extra yields null, and the event is ignored.
            BluetoothDevice targetDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

            if (targetDevice != null)
            {
                if ((connectThread.address != null) && (connectThread.address .equals(targetDevice.getAddress())))
                {
                    // Start pairing with the target robot through reflection
                    try
                    {
                        // Any reflection or bonding exception is swallowed. The connect loop
                        // simply keeps scanning and checking bonded devices.
                        BluetoothDevice.class.getMethod("createBond").invoke(targetDevice);
                        Log.v("WelmeTra", "[RobotService: ConnectThread] " + connectThread.getId() + " BLUETOOTH paring...");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
