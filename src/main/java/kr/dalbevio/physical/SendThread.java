/*
 * Outgoing writer bound to the sender current at its start. Every 25 ms it asks the service to
 * fill its 20-byte buffer. When readValue returns a positive length, it writes the whole buffer
 * through the sender. The loop sleeps 10 ms between checks and ends on cancel or interrupt.
 */
package kr.dalbevio.physical;

import android.util.Log;

final class SendThread extends Thread
{
  private final byte[] buffer = new byte[20];
  private final GattSender sender;

  final BleService service;
  private volatile boolean cancelled;

  SendThread(BleService service, GattSender sender)
  {
    super();

    this.service = service;
    this.cancelled = false;

    this.sender = sender;
  }

  void cancel() {
	    this.cancelled = true;
	    this.interrupt();
	    Log.v("WelmeTra", "[BleService: SendThread] " + this.getId() + " cancel");
  }

  @Override
  public void run() {
	    if (this.sender == null) return;
	    Log.v("WelmeTra", "[BleService: SendThread] " + this.getId() + " THREAD start");

	    long target = System.currentTimeMillis();
	    byte[] buffer = this.buffer;
	    while (!this.cancelled && !this.isInterrupted()) {
	    	final long now = System.currentTimeMillis();
	    	if (now > target) {
	    		final int length = this.service.readValue(buffer);
	    		if (this.cancelled) break;
	    		if (length > 0 && buffer != null) this.sender.sendPacket(buffer, false);
	    		// target moves in fixed 25 ms steps, so late ticks catch up one per 10 ms sleep.
	    		target += 25L;
	    	}

	    	if (this.cancelled) break;

	    	try {
	    		Thread.sleep(10L);
	    	} catch (InterruptedException e) {
	    		break;
	    	}
	    }

	    Log.v("WelmeTra", "[BleService: SendThread] " + this.getId() + " THREAD end");
	  }
}
