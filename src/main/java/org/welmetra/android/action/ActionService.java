/*
 * Base for action services: it owns the callback and data-source registries, the binder clients
 * use to fill them, a receiver for control broadcasts and a handler that serializes those
 * broadcasts. Subclasses supply an action ID and encoded settings. Both start and complete publish
 * a settings snapshot to listeners before reset clears it. After that, start calls onStart, while
 * complete stops and broadcasts a completion. State and error codes go out as broadcasts tagged
 * with the action ID.
 */
package org.welmetra.android.action;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import org.robot.device.DeviceSession;
import org.welmetra.android.client.IEventRegistry;

public abstract class ActionService extends Service {
	
	final CallbackRegistry listeners;
	final DataSourceRegistry filters;
	final ActionHandler handler;
	
	private final IEventRegistry.Stub binder;
	private BroadcastReceiver receiver;
	
	boolean started;
	boolean active;
	boolean running;
	
	public ActionService() {
		listeners = new CallbackRegistry();
		filters = new DataSourceRegistry();
		handler = new ActionHandler(this);
		binder = new ActionBinder(this);
	}
	
	protected abstract String getActionId();
	
	protected abstract byte[] encodeSettings();
	
	protected void parseSettings(byte[] data) {
	}
	
	protected void reset() {
	}
	
	protected void configure(DeviceSession session) {
	}
	
	/**
	 * Encoding must come before reset, because the shown subclasses clear their changed-field
	 * flags there. The snapshot therefore carries what changed since the last reset.
	 */
	protected void complete() {
		filters.dispatch(this);
		listeners.broadcastAudio(encodeSettings(), System.nanoTime());
		reset();
		stop();
		Intent intent = new Intent("roboid.intent.action.ACTION_COMPLETION");
		intent.putExtra("roboid.intent.extra.ACTION_ID", getActionId());
		sendBroadcast(intent);
	}
	
	protected void notifyState(int state) {
		Intent intent = new Intent("roboid.intent.action.ACTION_STATE");
		intent.putExtra("roboid.intent.extra.ACTION_ID", getActionId());
		intent.putExtra("roboid.intent.extra.ACTION_STATE", state);
		sendBroadcast(intent);
	}
	
	protected void notifyError(int error) {
		Intent intent = new Intent("roboid.intent.action.ACTION_ERROR");
		intent.putExtra("roboid.intent.extra.ACTION_ID", getActionId());
		intent.putExtra("roboid.intent.extra.ACTION_ERROR", error);
		sendBroadcast(intent);
	}
	
	protected void playNext() {
	}
	
	protected boolean onStart() {
		return true;
	}
	
	protected boolean onStop() {
		return true;
	}
	
	protected void onDispose() {
	}
	
	protected void handleResults(Bundle results) {
	}
	
	void start() {
		filters.dispatch(this);
		listeners.broadcastAudio(encodeSettings(), System.nanoTime());
		reset();
		// running is set and state 2 is broadcast only after a true onStart; a subclass that
		// returns false leaves running unchanged.
		if (onStart()) {
			running = true;
			notifyState(2);
		}
	}
	
	void stop() {
		if (onStop()) {
			running = false;
			notifyState(3);
		}
	}
	
	void release() {
		listeners.unregisterAll();
		filters.clearAll();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (receiver == null) {
			receiver = new ActionReceiver(this);
			IntentFilter filter = new IntentFilter();
	    	filter.addAction("roboid.intent.action.ACTION_ACTIVATE");
	    	filter.addAction("roboid.intent.action.ACTION_DEACTIVATE");
	    	filter.addAction("roboid.intent.action.ACTION_DISPOSE");
	    	filter.addAction("roboid.intent.action.ACTION_RESULT");
	    	registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped after stopping, so no queued activate or result runs
		// against a destroyed service. unregisterReceiver throws if the receiver isn't registered,
		// which is why the exception is swallowed.
		if (running) stop();
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {}
			receiver = null;
		}
		started = false;
		onDispose();
		release();
	}
}
