/*
 * Bluetooth scanner for the Scanner lifecycle: startScanning registers a broadcast receiver for
 * device-found, discovery-finished, bond-state and pairing-request events, removes pairings of
 * known robot devices the RobotManager is not holding, and starts discovery if it is not already
 * running. stopScanning cancels discovery, and cleanup unregisters the receiver. The
 * BluetoothReceiver is constructed with this scanner, whose package-visible fields include the
 * context, managers, connector and foundDevice. Pairing and unpairing call the hidden createBond
 * and removeBond methods through reflection, with failures ignored.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;
import org.welmetra.android.robot.RobotManager;

class BluetoothScanner extends Scanner {
    
    private static final String TAG = "WelmeTra";
    
    private final BluetoothAdapter adapter;
    
    final SmartApplication context;
    
    final RobotManager robotManager;
    
    final RobotRegistry robotRegistry;
    
    final RobotConnector registry;
    
    private BroadcastReceiver receiver = null;
    
    BluetoothDevice foundDevice;
    

    BluetoothScanner(SmartApplication context, RobotConnector registry, BluetoothAdapter adapter) {
    	this.context = context;
    	this.registry = registry;
    	this.adapter = adapter;

        // Both lookups happen once at construction, so later replacements in the application are
        // not seen.
        robotManager = context.getRobotRequestReceiver();
        robotRegistry = context.getRobotRegistry();
    }


    /**
     * Starts pairing with the device through reflection.
     *
     * @param device the device
     * @return true if the call did not fail
     */
    final boolean createBond(BluetoothDevice device) {
    	Log.v( TAG, "[BTHandler] FUNCTION createBond");
        boolean result = false;
        try {
            Method method = BluetoothDevice.class.getMethod("createBond");
            method.invoke(device);
            // True only means the reflective call returned; the bond completes later and is
            // reported through the bond-state broadcast.
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    private void  registerReceiver() {
    	Log.v( TAG, "[BTHandler] FUNCTION registerBroadcast");
        // Registers at most once; a second call while registered does nothing.
        if (this.receiver == null) {
            this.receiver = new BluetoothReceiver( this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( "android.bluetooth.device.action.FOUND");
            intentFilter.addAction( "android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            intentFilter.addAction( "android.bluetooth.device.action.BOND_STATE_CHANGED");
            intentFilter.addAction( "android.bluetooth.device.action.PAIRING_REQUEST");
            this.context.registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Stops listen to notification from the operating system relating to scanning devices.
     */
    final void unregisterReceiver() {
    	Log.v( TAG, "[BTHandler] FUNCTION unregisterBroadcast");
        if (this.receiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that is ignored and the
            // field is still cleared.
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (Exception e) {
            }
            this.receiver = null;
        }
    }

    @Override
    int getDelay() {
        return 5000;
    }

    @Override
    void cleanup() {
    	Log.v( TAG, "[BTHandler] FUNCTION cleanup");
        unregisterReceiver();
    }

    @Override
    void startScanning() {
    	Log.v( TAG, "[BTHandler] FUNCTION startScanning");
        registerReceiver();
        Set<BluetoothDevice> bondDevices = this.adapter.getBondedDevices();
        // getBondedDevices can return null, for example when the adapter is off, and the loop is
        // then skipped.
        if (bondDevices != null) {
            for (BluetoothDevice device : bondDevices) {
                // unpair known robot devices that are not managed at the moment
                if (this.robotRegistry.findRobot( 2, device.getName()) != null) {
                    // A matching device stays paired only while RobotManager holds a robot with
                    // its address.
                    if (this.robotManager.getRobotByAddress(device.getAddress()) == null) {
                        try {
                            Method removeMethod = BluetoothDevice.class.getMethod("removeBond");
                            removeMethod.invoke( device);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

    	Log.v( TAG, "[BTHandler] Try start discovery");
        // Skipped when discovery is already running, so a repeated call does not restart it.
        if (!this.adapter.isDiscovering()) {
        	Log.v( TAG, "[BTHandler] Start discovery");
        	this.adapter.startDiscovery();
        }
    }

    @Override
    void stopScanning() {
    	Log.v( TAG, "[BTHandler] FUNCTION stopScanning");
        if (this.adapter.isDiscovering()) {
        	Log.v( TAG, "[BTHandler] Cancel discovery");
        	this.adapter.cancelDiscovery();
        }
    }

}
