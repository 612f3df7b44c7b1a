package org.welmetra.android.util;

/**
 * Scanning backend; isScanState tells which robot connection types (RobotEntry.getRank) this backend serves.
 */
abstract class Connection {	
	
	abstract void cleanup();
	
	abstract boolean isScanState(int state);
	
	abstract boolean ensureAdapter();
	
	abstract void turnOff();
	
	abstract void startScanning();
	abstract void stopScanning();
}
