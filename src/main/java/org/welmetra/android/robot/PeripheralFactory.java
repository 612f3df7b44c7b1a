/*
 * Maps a device type number to a peripheral object: type 1 builds a PenRoboid, type 2 a
 * DiceRoboid, and any other type yields null.
 */
package org.welmetra.android.robot;

import kr.dalbevio.peripheral.DiceRoboid;
import kr.dalbevio.peripheral.PenRoboid;

public final class PeripheralFactory
{

    public static RoboidPeripheral createPeripheral(int deviceType, int deviceId)
    {
        switch(deviceType)
        {
        case 1: 
            return new PenRoboid(deviceId);
            
        case 2:
            return new DiceRoboid(deviceId);
            
        default:
            return null;
        }
    }
}
