/*
 * Runs a looper on its own thread and hands the CallbackHandler built on it to
 * HubClientConnection; getHandler waits on a one-shot latch until that handler exists.
 */
package org.welmetra.android.clip;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    
    private CallbackHandler handler;
    
    final HubClientConnection owner;
    
    private final CountDownLatch ready;

    LooperThread(HubClientConnection c) {
        this.ready = new CountDownLatch(1);
        this.owner = c;
    }

    /**
     * Blocks until the looper of this thread has created its handler.
     *
     * @return the handler
     */
    CallbackHandler getHandler() {
        try {
            this.ready.await();
        } catch (InterruptedException e) {
        }
        return this.handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler = new CallbackHandler(this.owner);
        // Counted down after the handler is assigned, which makes the field visible to threads
        // returning from await.
        this.ready.countDown();
        Looper.loop();
    }
}
