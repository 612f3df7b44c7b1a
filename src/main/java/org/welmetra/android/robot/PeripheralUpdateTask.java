/*
 * Handles one channel's reply for a PeripheralRobot: it compares the (type, id) pairs just
 * reported on that channel with the keys the robot holds for that channel and, on any difference,
 * swaps them in, rebuilds the id array and the current robot's descriptors, and broadcasts
 * PERIPHERALS_CHANGE when notifyChange is set. Keys on other channels are never touched, so each
 * reply updates only its own channel's slice of the shared list.
 */
package org.welmetra.android.robot;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

class PeripheralUpdateTask implements Runnable
{
    final PeripheralRobot owner;
    private final int type;
    /**
     * True during a scan or for the last polled channel; when false a detected change still
     * updates the list and ids but sends no broadcast.
     */
    private final boolean notifyChange;
    private final byte[] data;

    PeripheralUpdateTask(PeripheralRobot robot, int t, boolean shouldNotify, byte[] arr)
    {
        owner = robot;
        type = t;
        notifyChange = shouldNotify;
        // only whole (type, id) pairs are kept
        int len = arr.length / 2 * 2;
        data = new byte[len];
        // The copy lets the caller reuse its buffer after posting; e.g. a 5-byte reply keeps bytes
        // 0 to 3.
        System.arraycopy(arr, 0, data, 0, len);
    }

    @Override
    public void run()
    {
        ArrayList localList = new ArrayList();
        ArrayList prevItems = new ArrayList();
        boolean same = true;
        synchronized(owner.peripherals)
        {
            Iterator iterator = owner.peripherals.iterator();
            // Only keys on this task's channel are collected, e.g. a robot holding keys on
            // channels 1 and 2 contributes just the channel 2 ones to a channel 2 task.
            do
            {
                if(!iterator.hasNext())
                    break;
                PeripheralKey key = (PeripheralKey)iterator.next();
                if(key.channel == type)
                    prevItems.add(key);
            } while(true);
        }
        for(int i = 0; i < data.length; i += 2)
        {
            byte deviceType = data[i];
            byte deviceId = data[i + 1];
            // Pairs where either byte is not positive are skipped; signed bytes also drop values
            // 128 and above.
            if(deviceType > 0 && deviceId > 0)
                localList.add(new PeripheralKey(type, deviceType, deviceId));
        }

        // the lists match when every reported peripheral is already known
        if(localList.size() == prevItems.size())
        {
            Iterator newIter = localList.iterator();
          
          nextKey:
            do
            {
                if(!newIter.hasNext())
                    break;
                PeripheralKey reported = (PeripheralKey)newIter.next();
                boolean found = false;
                Iterator oldIter = prevItems.iterator();
              
              search:
                do
                {
                  lookup:
                    {
                        // A mismatch continues with the next old key; running out of old keys
                        // leaves found false, which exits the search and marks a change.
                        if(!oldIter.hasNext())
                            break lookup;
                        PeripheralKey existing = (PeripheralKey)oldIter.next();
                        if(existing.channel != reported.channel || existing.type != reported.type || existing.id != reported.id)
                            continue;
                        found = true;
                    }
                    if(found)
                        continue nextKey;
                    break search;
                } while(true);

                same = false;
                break;
            } while(true);
        } else
        {
            same = false;
        }
        if(!same)
        {
            // A change on any channel ends a scan, but only this channel's poll message is
            // removed, so other channels keep polling.
            owner.scanning = false;
            owner.handler.removeMessages(type);
            synchronized(owner.peripherals)
            {
                // Removes this channel's previous keys and appends the new ones, leaving other
                // channels' entries in place.
                owner.peripherals.removeAll(prevItems);
                owner.peripherals.addAll(localList);
            }
            // Rebuilt even when no broadcast follows, so getPeripheralIds reflects the change at
            // once.
            owner.peripheralIds = owner.buildIdArray();
            RobotEntry robot = owner.application.getRobotRequestReceiver().getCurrentRobot();
            if(robot != null)
                owner.fillPeripherals(owner.peripheralIds, robot.getPeripherals(), robot.getPriority());
            if(notifyChange)
            {
                Intent intent = new Intent("roboid.intent.action.PERIPHERALS_CHANGE");
                intent.putExtra("roboid.intent.extra.PERIPHERALS", owner.peripheralIds);
                owner.application.sendBroadcast(intent);
            }
        }
    }
}
