/*
 * Stand-in for the phone's Bluetooth adapter where Robolectric's shadow sends nothing: turning it
 * on or off broadcasts the new state, a discovery finds the RFCOMM robots in range (ACTION_FOUND)
 * and ends with ACTION_DISCOVERY_FINISHED when cancelled, an LE scan finds the BLE robots in range,
 * and the bonded devices are the robots paired (see Robots).
 */
package phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowRobotAdapter extends ShadowBluetoothAdapter {
    private static BluetoothAdapter last;

    /**
     * The phone's adapter. The app's own threads outlive a test (a phone's would end with its
     * process) and may ask while Robolectric resets the phone for the next one, when no adapter can
     * be made: they get the last one, so that the thread lives on.
     */
    @Implementation
    protected static BluetoothAdapter getDefaultAdapter() {
        try {
            return last = ShadowBluetoothAdapter.getDefaultAdapter();
        } catch (IllegalStateException e) {
            return last;
        }
    }

    @Implementation
    protected boolean enable() {
        return turn(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    protected boolean disable() {
        return turn(BluetoothAdapter.STATE_OFF);
    }

    private boolean turn(int state) {
        int previous = getState();
        setState(state);
        if (previous != state) {
            Robots.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        }
        return true;
    }

    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        for (Robot robot : Robots.offered) {
            if (robot.inRange && !robot.ble) {
                Robots.broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, robot.device())
                        .putExtra(BluetoothDevice.EXTRA_NAME, robot.name));
            }
        }
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            Robots.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return super.cancelDiscovery();
    }

    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) {
            return false;
        }
        for (Robot robot : Robots.offered) {
            if (robot.inRange && robot.ble) {
                callback.onLeScan(robot.device(), -60, new byte[0]);
            }
        }
        return true;
    }

    @Implementation
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>(super.getBondedDevices());
        for (Robot robot : Robots.offered) {
            if (robot.bondState == BluetoothDevice.BOND_BONDED) {
                bonded.add(robot.device());
            }
        }
        return bonded;
    }
}
