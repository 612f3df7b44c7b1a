/*
 * getDelay gives the milliseconds a scanner runs before BluetoothConnection rotates to the next.
 */
package org.welmetra.android.util;

abstract class Scanner {
	abstract void startScanning();
	abstract void stopScanning();
	abstract void cleanup();
	
	abstract int getDelay();
}
