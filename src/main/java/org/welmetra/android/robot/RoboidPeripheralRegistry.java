/*
 * A FrameDispatcher that creates peripherals on demand: when a channel lookup misses and the frame
 * target has its top bit set, it decodes type and id from the target, builds the peripheral with
 * PeripheralFactory, registers it as a device and in a map keyed by "type.id", and resolves the
 * channel through the new peripheral. findPeripheral and register both use the map under the same
 * lock.
 */
package org.welmetra.android.robot;

import java.util.HashMap;

import org.robot.device.Device;
import org.robot.device.MotorChannel;

public abstract class RoboidPeripheralRegistry extends FrameDispatcher
{

    private final HashMap peripheralsByKey = new HashMap();

    protected RoboidPeripheralRegistry(int inetAddress, int port)
    {
        super(inetAddress, port);
    }

    RoboidPeripheral findPeripheral(int type, int id)
    {
        synchronized(peripheralsByKey)
        {
            // Keys are strings such as "2.7" for type 2, id 7; an unregistered pair returns null.
            return (RoboidPeripheral)peripheralsByKey.get((new StringBuilder()).append(type).append(".").append(id).toString());
        }
    }

    void register(RoboidPeripheral peripheral)
    {
        if(peripheral != null)
        {
            // addDevice runs outside the map lock; registering the same type and id again replaces
            // the map entry.
            addDevice((Device) peripheral);
            synchronized(peripheralsByKey)
            {
                peripheralsByKey.put((new StringBuilder()).append(peripheral.type).append(".").append(peripheral.id).toString(), peripheral);
            }
        }
    }

    @Override
    protected MotorChannel findChannel(int frameTarget)
    {
        MotorChannel channel = super.findChannel(frameTarget);
        // an addressed frame for an unknown peripheral creates it from the type (bits 20-29) and id (bits 12-19)
        if(channel == null && (frameTarget & 0x80000000) != 0)
        {
            // Example: target 0x80207000 gives type 0x00200000 >> 20 = 2 and id 0x7000 >> 12 = 7,
            // so a DiceRoboid with id 7 is created.
            RoboidPeripheral peripheral = PeripheralFactory.createPeripheral((frameTarget & 0x3ff00000) >> 20, (frameTarget & 0xff000) >> 12);
            if(peripheral != null)
            {
                register(peripheral);
                channel = peripheral.getChannel(frameTarget);
            } else
            {
                // Unknown types leave the lookup result null.
                channel = null;
            }
        }
        return channel;
    }
}
