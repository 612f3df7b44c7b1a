/*
 * Runnable that BluetoothReceiver posts when discovery finishes. When run, it starts scanning
 * again only if the registry status is still 3.
 */
package org.welmetra.android.util;

import android.util.Log;

class ScanRestarter implements Runnable {

  final BluetoothReceiver receiver;

  ScanRestarter(BluetoothReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void run() {
    Log.v("WelmeTra", "[BTHandler] RUN Start scanning by ACTION_DISCOVERY_FINISHED");

    if (receiver.handler.registry.getStatus() == 3) {
      receiver.handler.startScanning();
    }
  }

}
