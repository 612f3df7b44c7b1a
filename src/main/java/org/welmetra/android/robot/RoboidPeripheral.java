/*
 * Base for peripherals reached through a FrameDispatcher; subclasses set type and id, and channel
 * lookups rewrite the frame target to carry this peripheral's id.
 */
package org.welmetra.android.robot;

import org.robot.device.MotorChannel;

public abstract class RoboidPeripheral extends FrameDispatcher
{

    protected int type;
    protected int id;

    protected RoboidPeripheral(int frameSource)
    {
        super(frameSource);
    }

    // replaces the device id bits (12-19) with this peripheral's id
    @Override
    public MotorChannel getChannel(int frameTarget)
    {
        // Example: id 5 and target 0x80312345 give 0x80300345 | 0x5000 = 0x80305345.
        return super.findChannel((frameTarget & 0xfff00fff) | id << 12 );
    }
}
