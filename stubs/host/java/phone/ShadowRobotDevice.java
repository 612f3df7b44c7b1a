/*
 * Stand-in for the phone's Bluetooth pairing and sockets with the robots of Robots, where
 * Robolectric's device shadow sends nothing: createBond broadcasts BONDING and a PIN request, the
 * PIN the app answers bonds the robot (BONDED) or fails (NONE), removeBond unpairs it, and an RFCOMM
 * socket (secure or insecure) leads to the robot. Other devices keep Robolectric's behaviour.
 */
package phone;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRobotDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    private void bond(Robot robot, int state) {
        int previous = robot.bondState;
        robot.bondState = state;
        Robots.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    @Implementation
    protected boolean createBond() {
        Robot robot = Robots.find(device.getAddress());
        if (robot == null) {
            return super.createBond();
        }
        if (!robot.inRange || robot.bondState != BluetoothDevice.BOND_NONE) {
            return false;
        }
        bond(robot, BluetoothDevice.BOND_BONDING);
        Robots.broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        return true;
    }

    @Implementation
    protected boolean setPin(byte[] pin) {
        super.setPin(pin);
        Robot robot = Robots.find(device.getAddress());
        if (robot != null && robot.bondState == BluetoothDevice.BOND_BONDING) {
            // The robot here accepts only the PIN 0000 and bonds at once, while any other PIN
            // unpairs it straight away; on a phone the remote device decides whether the pairing
            // succeeds.
            bond(robot, Arrays.equals(pin, new byte[] { '0', '0', '0', '0' }) ? BluetoothDevice.BOND_BONDED
                    : BluetoothDevice.BOND_NONE);
        }
        return true;
    }

    @Implementation
    protected boolean removeBond() {
        Robot robot = Robots.find(device.getAddress());
        if (robot == null) {
            return super.removeBond();
        }
        if (robot.bondState == BluetoothDevice.BOND_NONE) {
            return false;
        }
        bond(robot, BluetoothDevice.BOND_NONE);
        return true;
    }

    @Implementation
    protected int getBondState() {
        Robot robot = Robots.find(device.getAddress());
        return robot == null ? super.getBondState() : robot.bondState;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Robot robot = Robots.find(device.getAddress());
        return robot == null ? super.createRfcommSocketToServiceRecord(uuid) : robot.socket(device);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Unlike Android, where the insecure call opens an unauthenticated link, here it gives the
        // same robot socket as the secure call.
        return createRfcommSocketToServiceRecord(uuid);
    }
}
