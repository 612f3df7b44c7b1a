/*
 * Reacts to Bluetooth broadcasts for a BluetoothScanner, gating each event on the integer status
 * kept by the scanner's registry. Follow-up work is handed to the registry as posted or delayed
 * runnables. Found devices and the end of discovery are acted on only at status 3, bond changes
 * and pairing requests only at status 5. A bond that ends in BOND_NONE drops the status back to 3
 * and schedules a new scan step 100 ms later.
 */
package org.welmetra.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

class BluetoothReceiver extends BroadcastReceiver {

  final BluetoothScanner handler;

  BluetoothReceiver(BluetoothScanner handler) {
    this.handler = handler;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
      Log.v("WelmeTra", "[BTHandler] BluetoothDevice.ACTION_FOUND: " + handler.registry.getStatus());
      if (handler.registry.getStatus() == 3) {
        // An ACTION_FOUND broadcast without a device extra is ignored.
        BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device != null) {
          Log.v("WelmeTra", "[BTHandler] POST BluetoothDevice.ACTION_FOUND");
          handler.registry.post(new DeviceFoundTask(handler, device));
        }
      }
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
      Log.v("WelmeTra", "[BTHandler] BluetoothAdapter.ACTION_DISCOVERY_FINISHED");

      if (handler.registry.getStatus() == 3) {
        Log.v("WelmeTra", "[BTHandler] POST Start scanning by ACTION_DISCOVERY_FINISHED");
        // Restarting is deferred to a ScanRestarter, which checks the status again when it runs
        // because it may have changed by then.
        handler.registry.post(new ScanRestarter(this));
      }
    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
      Log.v("WelmeTra", "[BTHandler] BluetoothDevice.ACTION_BOND_STATE_CHANGED");

      if (handler.registry.getStatus() == 5) {
        // ERROR is returned when the extra is missing; it matches neither branch, so such an event
        // changes nothing.
        int extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

        if (extraBondState == BluetoothDevice.BOND_BONDED) {
          Log.v("WelmeTra", "[BTHandler] POST BluetoothDevice.BOND_BONDED");
          BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          handler.registry.post(new PairedCheckTask(handler, device));
        } else if (extraBondState == BluetoothDevice.BOND_NONE) {
          Log.v("WelmeTra", "[BTHandler] BluetoothDevice.BOND_NONE: " + intent.getIntExtra("android.bluetooth.device.extra.REASON", 0));
          Log.v("WelmeTra", "[BTHandler] Bonding failed");
          // Status is reset before posting, so the delayed task and later ACTION_FOUND events see
          // 3.
          handler.registry.setStatus(3);
          handler.registry.postDelayed(new BondNoneScanTask(this), 100L);
        }
      }
    } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
      Log.v("WelmeTra", "[BTHandler] android.bluetooth.device.action.PAIRING_REQUEST");
      if (handler.registry.getStatus() == 5) {
        BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        try {
          // setPin is found through reflection and given four ASCII '0' bytes; if lookup or
          // invocation throws, the request is only logged.
          Method mSetPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
          mSetPin.invoke(device, new Object[] {new byte[] {'0', '0', '0', '0'}});
        } catch (Exception e) {
          Log.v("WelmeTra", "[BTHandler] Pin failed");
        }
      }
    }
  }

}
