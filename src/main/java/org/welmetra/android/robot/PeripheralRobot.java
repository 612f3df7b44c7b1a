/*
 * Tracks which peripherals are attached by polling up to ten channels through the ChannelManager.
 * startMonitoring and startScan begin at channel 1; each event 5 reply names its channel in
 * deviceType, and polling moves to the next channel while deviceType is below deviceId. Reply
 * bytes go to a PeripheralUpdateTask on the main-thread queue, which rewrites that channel's
 * entries in the shared peripherals list and refreshes the cached peripheralIds array. release
 * unregisters the callback and clears both.
 */
package org.welmetra.android.robot;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.MainThreadQueue;

public final class PeripheralRobot extends RobotController
{
    private ChannelManager dispatcher;
    
    SmartApplication application;

    /**
     * Cached flat (type, id) array; null means it must be rebuilt by the next getPeripheralIds
     * call.
     */
    int peripheralIds[];
    /**
     * Set by startScan and cleared by stopScan or by an update task that sees a change; while set,
     * a reply keeps its channel's repeating poll and every update task broadcasts.
     */
    boolean scanning;
    PeripheralHandler handler;

    private final MainThreadQueue executor =  new MainThreadQueue();
    
    /**
     * PeripheralKey entries for every channel, shared with the update tasks; each access here and
     * in PeripheralUpdateTask locks on the list itself.
     */
    final ArrayList peripherals = new ArrayList();
    
    private PeripheralKey findPeripheral(int deviceType, int deviceId)
    {
        // Stored keys always have positive type and id, so the scan is skipped for values below 1.
        if(deviceType < 1 || deviceId < 1)
            return null;
        
        synchronized(peripherals) {
            for(Iterator i = peripherals.iterator(); i.hasNext();) {
                PeripheralKey key = (PeripheralKey)i.next();
                if(key.type == deviceType && key.id == deviceId)
                    return key;
            }

            return null;
        }
    }
    
    private void cancelPolls()
    {
        // Channels 1 to 10 are the same range PeripheralHandler accepts, so this stops every
        // repeating poll.
        for(int i = 1; i <= 10; i++)
            handler.removeMessages(i);
    }

    // flattens the known peripherals into (type, id) pairs
    final int[] buildIdArray()
    {
        synchronized(peripherals) {
            // Example: three peripherals give a length-6 array laid out type0, id0, type1, id1,
            // type2, id2; an empty list gives an empty array.
            int arr[] = new int[peripherals.size() * 2];
            int i = 0;
            
            for(Iterator iterator = peripherals.iterator(); iterator.hasNext();) {
                PeripheralKey key = (PeripheralKey)iterator.next();
                arr[i++] = key.type;
                arr[i++] = key.id;
            }

            return arr;
        }
    }

    public PeripheralRobot(SmartApplication app)
    {
        application = app;
        dispatcher = application.getChannelManager();
        dispatcher.addCallback(this);
        // Uses the constructing thread's looper if it has one, otherwise the main looper, and only
        // when neither exists the looper-less constructor.
        Looper looper = Looper.myLooper();
        if(looper != null)
            handler = new PeripheralHandler(looper, dispatcher);
        else
        {
            looper = Looper.getMainLooper();
            if(looper != null)
                handler = new PeripheralHandler(looper, dispatcher);
            else
                handler = new PeripheralHandler(dispatcher);
        }
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void disconnect(int deviceType, int deviceId)
    {
        PeripheralKey key = findPeripheral(deviceType, deviceId);
        if(key == null)
            return;

        // key.channel is the channel the peripheral was reported on; after events 9 and 8 that
        // channel is polled again at once, replacing any queued poll for it.
        int type = key.channel;
        
        dispatcher.sendEvent(9, deviceType, deviceId, 0, null);
        dispatcher.sendEvent(8, deviceType, deviceId, 0, null);
        
        handler.removeMessages(type);
        handler.sendEmptyMessage(type);
    }

    @Override
    public int[] getPeripheralIds()
    {
        // The same array object is returned to every caller until an update task or release
        // replaces it.
        if(peripheralIds == null)
            peripheralIds = buildIdArray();
        
        return peripheralIds;
    }

    @Override
    public void onEvent(int eventType, int deviceType, int deviceId, Object obj)
    {
        switch(eventType)
        {
        default:
            break;
            
        case 5: 
            // Outside a scan a reply ends its channel's repeating poll; during a scan that poll
            // keeps repeating every second.
            if(!scanning)
                handler.removeMessages(deviceType);
            
            // poll the next channel
            if(deviceType < deviceId) {
                handler.removeMessages(deviceType + 1);
                handler.sendEmptyMessage(deviceType + 1);
            }

            byte[] data = (byte[])obj;
            if(data != null)
                executor.post(new PeripheralUpdateTask(this, deviceType, scanning || deviceType >= deviceId, data));
            break;
        }
    }

    @Override
    public void release()
    {
        // After this no further events arrive, and a null peripheralIds makes the next
        // getPeripheralIds rebuild from the now empty list.
        dispatcher.removeCallback(this);
        synchronized(peripherals) {
            peripherals.clear();
        }
        
        peripheralIds = null;
    }

    void fillPeripherals(int peripheralIds[], ArrayList peripherals, int rank)
    {
        if(peripheralIds == null)
            return;
            
        peripherals.clear();
        // The length is rounded down to an even count, e.g. 5 entries read pairs at 0 and 2 only;
        // the target list is cleared even if no pair yields a descriptor, and unknown types are
        // dropped because the catalog returns null for them.
        for(int i = peripheralIds.length / 2 * 2, j = 0; j < i; j += 2)
        {
            PeripheralDescriptor descriptor = PeripheralCatalog.obtain(peripheralIds[j], peripheralIds[j + 1], rank);
            if(descriptor != null)
                peripherals.add(descriptor);
        }
    }

    @Override
    public void startMonitoring()
    {
        cancelPolls();
        // Polls channel 1 directly and queues the handler message that repeats that poll every
        // second.
        dispatcher.sendEvent(4, 1, 0, 0, null);
        handler.sendEmptyMessageDelayed(1, 1000L);
    }

    @Override
    public void startScan()
    {
        cancelPolls();
        // Event 6 comes first, then channel 1 is polled through the handler at once rather than
        // directly as in startMonitoring.
        dispatcher.sendEvent(6, 0, 0, 0, null);
        scanning = true;
        handler.sendEmptyMessage(1);
    }

    @Override
    public void stopScan()
    {
        // Queued polls are not cancelled here; with the flag cleared, the next reply on each
        // channel removes its repeating message.
        scanning = false;
        dispatcher.sendEvent(7, 0, 0, 0, null);
    }
}
