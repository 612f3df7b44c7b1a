/*
 * Drives peripheral discovery and status polling over the application's channel manager by sending
 * numbered events, and receives replies through the channel callback. A PollHandler repeats event
 * 4 every 250 ms once started, until message 1 is removed. startMonitoring, startScan and
 * disconnect start or restart that loop, while a type-5 event outside a scan stops it. Known
 * peripherals are kept as type/id keys, and their flattened form is cached in peripheralIds until
 * release.
 */
package org.welmetra.android.robot;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.MainThreadQueue;

public final class PeripheralPoller extends RobotController {
  /**
   * Hands incoming packets from the channel callback over to the main thread.
   */
  private final MainThreadQueue mainThreadQueue = new MainThreadQueue();
  final ArrayList<PeripheralKey> peripherals = new ArrayList<PeripheralKey>();
  SmartApplication application;
  private ChannelManager channelManager;
  PollHandler handler;
  boolean scanning;
  int[] peripheralIds;

  public PeripheralPoller(SmartApplication application) {
    this.application = application;
    this.channelManager = application.getChannelManager();
    this.channelManager.addCallback(this);
    // Prefers the calling thread's looper so poll messages run where the poller was built, falling
    // back to the main looper.
    Looper loop = Looper.myLooper();
    if (loop != null) {
      this.handler = new PollHandler(loop, this.channelManager);
    } else {
      loop = Looper.getMainLooper();
      if (loop != null) {
        this.handler = new PollHandler(loop, this.channelManager);
      } else {
        this.handler = new PollHandler(this.channelManager);
      }
    }
  }

  private PeripheralKey findKey(int ch, int id) {
    // Channel and id values below 1 never match a key, so the search is skipped.
    if (ch < 1 || id < 1) {
      return null;
    }
    synchronized (peripherals) {
      final Iterator<PeripheralKey> it = peripherals.iterator();
      while (it.hasNext()) {
        final PeripheralKey key = it.next();
        if (key.type == ch && key.id == id) {
          return key;
        }
      }
    }
    return null;
  }

  private void cancelPolls() {
    handler.removeMessages(1);
  }

  /**
   * Flattens the keys into type/id pairs: keys (3,1) and (5,2) give [3,1,5,2].
   */
  final int[] buildIdArray() {
    int index = 0;
    synchronized (peripherals) {
      int[] array = new int[peripherals.size() * 2];
      for (final PeripheralKey key : peripherals) {
        array[index++] = key.type;
        array[index++] = key.id;
      }
      return array;
    }
  }

  @Override
  public void release() {
    this.channelManager.removeCallback(this);
    synchronized (peripherals) {
      peripherals.clear();
    }
    // Drops the cached array so that a later getPeripheralIds call rebuilds it from the now empty
    // list.
    this.peripheralIds = null;
  }

  @Override
  public void disconnect(int ch, int id) {
    PeripheralKey key = findKey(ch, id);
    if (key != null) {
      // Sends event 9 and then event 8 for the matched peripheral, then replaces any pending poll
      // with one that fires at once.
      channelManager.sendEvent(9, ch, id, 0, null);
      channelManager.sendEvent(8, ch, id, 0, null);
      handler.removeMessages(1);
      handler.sendEmptyMessage(1);
    }
  }

  @Override
  public void onEvent(int event, int ch, int id, Object obj) {
    switch (event) {
    case 5:
      // While a scan runs, polling continues. Otherwise a type-5 event removes the pending poll,
      // and since each poll reschedules itself only when it runs, the loop ends.
      if (!scanning) {
        handler.removeMessages(1);
      }
      byte[] packet = (byte[]) obj;
      if (packet != null) {
        mainThreadQueue.post(new PeripheralSyncTask(this, packet));
      }
      break;
    }
  }

  void fillPeripherals(int[] array, ArrayList<PeripheralDescriptor> peripheralDescriptors, int kind) {
    if (array == null) {
      return;
    }

    peripheralDescriptors.clear();

    // An odd trailing element is ignored: a length of 5 gives a count of 2, so pairs are read at 0
    // and 2. Pairs the catalog cannot resolve are skipped, and the list is cleared only when an
    // array is given.
    int count = array.length / 2;
    for (int i = 0; i < count * 2; i += 2) {
      PeripheralDescriptor item = PeripheralCatalog.obtain(array[i], array[i + 1], kind);
      if (item != null) {
        peripheralDescriptors.add(item);
      }
    }
  }

  @Override
  public void startMonitoring() {
    cancelPolls();
    channelManager.sendEvent(4, 1, 0, 0, null);
    handler.sendEmptyMessageDelayed(1, 250L);
  }

  @Override
  public void startScan() {
    cancelPolls();
    channelManager.sendEvent(6, 0, 0, 0, null);
    channelManager.sendEvent(6, 0, 0, 0, null);
    channelManager.sendEvent(6, 0, 0, 0, null);
    scanning = true;
    handler.sendEmptyMessage(1);
  }

  @Override
  public void stopScan() {
    // Stopping a scan does not cancel polling; the next type-5 event does that once the flag is
    // false.
    scanning = false;
    channelManager.sendEvent(7, 0, 0, 0, null);
    channelManager.sendEvent(7, 0, 0, 0, null);
    channelManager.sendEvent(7, 0, 0, 0, null);
  }

  @Override
  public int[] getPeripheralIds() {
    // Built on the first call and reused until release clears it, so changes to the key list
    // before then are not reflected.
    if (peripheralIds == null) {
      peripheralIds = buildIdArray();
    }
    return peripheralIds;
  }

  @Override
  public void dispose() {
    channelManager.sendEvent(10, 0, 0, 0, null);
  }
}
