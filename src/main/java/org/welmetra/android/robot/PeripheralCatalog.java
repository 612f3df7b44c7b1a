/*
 * Hands out shared PeripheralDescriptor objects for a (type, deviceId, rank) triple, creating each
 * one at most once and reusing it afterwards. obtain first scans the single instance's cache list
 * with findCached, and only on a miss asks create for a new descriptor, which it then appends to
 * the cache. The static initializer builds the instance when the class loads, so obtain always
 * finds an instance to work with.
 */
package org.welmetra.android.robot;

import java.util.ArrayList;
import java.util.Iterator;

import org.welmetra.android.launcher.R;

public final class PeripheralCatalog
{

    private static PeripheralCatalog instance;
    ArrayList cache;

    public static PeripheralDescriptor obtain(int type, int deviceId, int rank)
    {
        PeripheralDescriptor desc = null;
        
        // Types or ids below 1 return null without touching the cache, e.g. obtain(0, 5, 1) gives
        // null.
        if(type >= 1 && deviceId >= 1) {
            desc = findCached(type, deviceId, rank);
            if(desc == null) {
                desc = instance.create(type, deviceId, rank);
                // Only types 1 and 2 produce a descriptor, so a lookup for any other type caches
                // nothing and returns null again on every later call.
                if(desc != null)
                    instance.cache.add(desc);
            }
        }

        return desc;
    }

    private PeripheralCatalog()
    {
        cache = new ArrayList();
    }

    private PeripheralDescriptor create(int type, int deviceId, int rank)
    {
        // Type 1 uses the pen resources and type 2 the dice resources; rank 1 picks the plain
        // variant and any other rank the _ble variant.
        switch(type)
        {
        case 1: 
            return    (rank == 1)
                    ? new PeripheralDescriptor(type, deviceId, rank, R.string.pen, R.drawable.ic_dalbevio_pen, R.string.smartpen_name, R.string.dalbevio, R.string.skt)
                    : new PeripheralDescriptor(type, deviceId, rank, R.string.pen, R.drawable.ic_dalbevio_pen_ble, R.string.smartpen_ble_name, R.string.dalbevio, R.string.skt);

        case 2:
            return    (rank == 1)
                    ? new PeripheralDescriptor(type, deviceId, rank, R.string.dice, R.drawable.ic_dalbevio_dice, R.string.smartdice_name, R.string.dalbevio, R.string.skt)
                    : new PeripheralDescriptor(type, deviceId, rank, R.string.dice, R.drawable.ic_dalbevio_dice_ble, R.string.smartdice_ble_name, R.string.dalbevio, R.string.skt);
        }

        return null;
    }


    private static PeripheralDescriptor findCached(int type, int deviceId, int rank)
    {
        for(Iterator iterator = instance.cache.iterator(); iterator.hasNext();)
        {
            PeripheralDescriptor peripheral = (PeripheralDescriptor)iterator.next();
            // All three fields must match, so the same device seen under two ranks gets two
            // separate cached descriptors.
            if(peripheral.kind == type && peripheral.id == deviceId && peripheral.mode == rank)
                return peripheral;
        }

        return null;
    }

    static 
    {
        instance = new PeripheralCatalog();
    }
}
