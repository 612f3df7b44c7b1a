/*
 * Periodic worker started once the characteristics are ready. After a one-second delay at
 * urgent-display priority, it ticks every 20 ms. Each tick polls the event hub, pushes raw data
 * with a nanosecond timestamp when the data holder has clients, and applies the pending command.
 */
package kr.dalbevio.physical;

import android.util.Log;

final class ControllerThread extends Thread {
	final BleService service;
	private volatile boolean cancelled;

	ControllerThread(BleService service) {
		super();
		this.service = service;
		this.cancelled = false;
	}
	
    void cancel() {
		this.cancelled = true;
		this.interrupt();
		Log.v("WelmeTra", "[BleService: ControllerThread] cancel");
	}

	@Override
	public void run() {
		Log.v("WelmeTra", "[BleService: ControllerThread] " + this.getId() + " THREAD start");
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e2) {
		}
		if (this.cancelled) return;

		final BleService service = this.service;

		final long interval = 20L;
		long target = System.currentTimeMillis();
		while (!this.cancelled && !this.isInterrupted()) {
			final long now = System.currentTimeMillis();
			if (now > target) {
				long timestamp = 0L;

				service.eventHub.pollSources();

				if (this.cancelled) {
					break;
				}

				if (service.dataHolder.hasClients()) {
					timestamp = System.nanoTime();
					service.dataHolder.push(service.getRawData(), timestamp);
				}
				if (this.cancelled) break;

				service.applyMode(service.pendingCommand);
				// target moves in fixed 20 ms steps, not from now. After a stall, each missed 20
				// ms causes one catch-up tick, spaced by the 5 ms sleep.
				target += interval;
			}

			if (this.cancelled) break;

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				break;
			}
		}

		Log.v("WelmeTra", "[BleService: ControllerThread] " + this.getId() + " THREAD end");
	}
}
