/*
 * Hosts a looper for one client connection and publishes its handler. awaitHandler blocks callers
 * until run has created the handler, and the latch also makes that handler visible across threads.
 */
package org.welmetra.android.clip;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class ClientLooperThread extends Thread {
    final ClientConnection owner;
    private final CountDownLatch ready = new CountDownLatch(1);
    private ClientHandler handler;

    ClientLooperThread(ClientConnection owner) {
        this.owner = owner;
    }

    ClientHandler awaitHandler() {
        try {
            ready.await();
        } catch(InterruptedException ignore) {}
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new ClientHandler(owner);
        ready.countDown();
        Looper.loop();
    }
}
