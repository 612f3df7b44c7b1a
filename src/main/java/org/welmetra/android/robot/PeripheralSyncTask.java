/*
 * Compares a fresh report of attached peripherals with a PeripheralPoller's current list and, when
 * they differ, replaces the list, rebuilds the id array, refreshes the current robot's descriptor
 * list and broadcasts PERIPHERALS_CHANGE. The report is a byte array of (type, id) pairs copied at
 * construction, so later changes to the caller's array do not affect the run. Unlike
 * PeripheralUpdateTask, every key is filed under channel 1, the whole list is compared, and a
 * change always broadcasts.
 */
package org.welmetra.android.robot;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

class PeripheralSyncTask implements Runnable
{
    private final byte[] data;
    final PeripheralPoller controller;

    PeripheralSyncTask(PeripheralPoller p, byte[] arr)
    {
        controller = p;
        // only whole (type, id) pairs are kept
        int len = arr.length / 2 * 2;
        data = new byte[len];
        System.arraycopy(arr, 0, data, 0, len);
    }

    @Override
    public void run()
    {
        ArrayList localList = new ArrayList();
        ArrayList prevItems = new ArrayList();
        boolean same = true;
        synchronized(controller.peripherals)
        {
            // The snapshot is taken under the lock so the comparison below works on a stable copy
            // while other threads may change the list.
            prevItems.addAll(controller.peripherals);
        }
        for(int i = 0; i < data.length; i += 2)
        {
            byte type = data[i];
            byte id = data[i + 1];
            // Pairs where either byte is not positive are skipped; Java bytes are signed, so
            // values 128 and above are skipped too.
            if(type > 0 && id > 0)
                localList.add(new PeripheralKey(1, type, id));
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
                PeripheralKey key = (PeripheralKey)newIter.next();
                boolean found = false;
                Iterator oldIter = prevItems.iterator();
              
              search:
                do
                {
                  lookup:
                    {
                        // A mismatch continues the search with the next old key; running out of
                        // old keys leaves found false, which exits the search and marks the lists
                        // different.
                        if(!oldIter.hasNext())
                            break lookup;
                        PeripheralKey existing = (PeripheralKey)oldIter.next();
                        if(existing.type != key.type || existing.id != key.id)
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
            // Any change ends a scan and cancels the channel 1 poll.
            controller.scanning = false;
            controller.handler.removeMessages(1);
            synchronized(controller.peripherals)
            {
                // Only the snapshot's entries are removed instead of clearing the list, then the
                // reported keys are appended.
                controller.peripherals.removeAll(prevItems);
                controller.peripherals.addAll(localList);
            }
            // Built after the lock is released because buildIdArray takes the same lock itself.
            controller.peripheralIds = controller.buildIdArray();
            RobotEntry robot = controller.application.getRobotRequestReceiver().getCurrentRobot();
            // With no robot selected the descriptor refresh is skipped, but the broadcast below
            // still goes out.
            if(robot != null)
                controller.fillPeripherals(controller.peripheralIds, robot.getPeripherals(), robot.getPriority());
            Intent intent = new Intent("roboid.intent.action.PERIPHERALS_CHANGE");
            // Receivers get the flat (type, id) int array, e.g. {1, 4, 2, 7} for a pen with id 4
            // and a dice with id 7.
            intent.putExtra("roboid.intent.extra.PERIPHERALS", controller.peripheralIds);
            controller.application.sendBroadcast(intent);
        }
    }
}
