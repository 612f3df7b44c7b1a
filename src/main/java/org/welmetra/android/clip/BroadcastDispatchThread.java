/*
 * Drains the broadcaster's packet ring on a high-priority thread and hands each packet to every
 * registered client connection, pausing 10 ms between passes.
 */
package org.welmetra.android.clip;

import java.util.Iterator;

class BroadcastDispatchThread extends Thread {
    final ClipBroadcaster owner;
    private volatile boolean stopped = false;

    BroadcastDispatchThread(ClipBroadcaster owner) {
        this.owner = owner;
    }

    /**
     * The flag lets the loop end even if the interrupt is consumed elsewhere before the loop
     * checks isInterrupted.
     */
    void shutdown() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        while(!stopped && !isInterrupted()) {
            DataPacket packet = owner.buffer.take();
            if(packet != null) {
                // Holding the clients lock keeps register and unregister from changing the map
                // while it is iterated.
                synchronized(owner.clients) {
                    Iterator i = owner.clients.values().iterator();
                    while(i.hasNext()) {
                        ClientConnection conn = (ClientConnection)i.next();
                        conn.dispatch(packet);
                    }
                }
            }
            if(stopped) {
                break;
            }
            try {
                sleep(10);
            } catch(InterruptedException e) {
                break;
            }
        }
    }
}
