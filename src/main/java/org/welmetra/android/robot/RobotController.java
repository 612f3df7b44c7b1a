/*
 * Contract for the one controller PeripheralManager holds, implemented by PeripheralRobot and
 * PeripheralPoller: lifecycle, scanning, monitoring, disconnect and the flat (type, id) id list,
 * with events arriving through DataListener.
 */
package org.welmetra.android.robot;

import org.welmetra.android.util.DataListener;

public abstract class RobotController implements DataListener
{
	public abstract void release();
	public abstract void disconnect(int deviceType, int deviceId);
	public abstract void startMonitoring();
	public abstract void startScan();
	public abstract void stopScan();
	public abstract int[] getPeripheralIds();
	public abstract void dispose();

}
