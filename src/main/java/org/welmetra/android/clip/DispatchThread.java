/*
 * Runs a polling loop that moves frames from the hub's two ring buffers to every registered client
 * connection. Each pass takes at most one data frame, passes its bytes through the service's
 * transform, and enqueues the result on every client. It then does the same for one command frame
 * without transforming it, and sleeps 10 ms. The hub's client map stays locked for the whole of
 * each fan-out.
 */
package org.welmetra.android.clip;

import android.os.Process;

import java.util.Collection;
import java.util.Iterator;

/**
 * 수신된 프레임을 등록된 클라이언트에게 전달하는 Thread 이다.
 * 
 */
class DispatchThread extends Thread {
    
    /**
     * Volatile, so a shutdown call from another thread is seen at the next check without locking.
     */
    private volatile boolean stopped = false;
    
    final CallbackHub robot;
    
    DispatchThread(CallbackHub robot) {
        super();
        this.robot = robot;
    }
    
    void shutdown() {
        stopped = true;
        // The interrupt wakes the thread from its 10 ms sleep, which ends the loop through the
        // catch below.
        interrupt();
    }
    
    @Override
    public void run() {
        // Runs at urgent-display priority, above that of normal app threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        while (!stopped && !isInterrupted()) {
            Frame frame = robot.dataSender.poll();
            if (frame != null) {
                byte[] data = robot.service.transform(frame.data);
                long timestamp = frame.timestamp;
                
                synchronized (robot.clients) {
                    final Collection<HubClientConnection> clients = robot.clients.values();
                    Iterator<HubClientConnection> iterator = clients.iterator();
                    while (iterator.hasNext()) {
                        final HubClientConnection client = iterator.next();
                        client.enqueueData(data, timestamp);
                    }
                }
            }
            
            // Checking the flag between stages lets shutdown end a pass after the data stage
            // without delivering a command frame.
            if (stopped)
                break;
            
            frame = robot.commandSender.poll();
            if (frame != null) {
                byte[] data = frame.data;
                long timestamp = frame.timestamp;
                
                synchronized (robot.clients) {
                    Collection<HubClientConnection> clients = robot.clients.values();
                    Iterator<HubClientConnection> iterator = clients.iterator();
                    while (iterator.hasNext()) {
                        final HubClientConnection client = iterator.next();
                        client.enqueueCommand(data, timestamp);
                    }
                }
            }
            
            if (stopped)
                break;
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
