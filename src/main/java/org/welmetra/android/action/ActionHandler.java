/*
 * Runs activate, deactivate, dispose and result messages on the handler's thread, applying each
 * one to the owning ActionService if that service still exists.
 */
package org.welmetra.android.action;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ActionHandler extends Handler {
	
	/**
	 * The reference is weak so queued messages don't keep a destroyed service reachable, which is
	 * why every case checks for null.
	 */
	private final WeakReference serviceRef;
	
	ActionHandler(ActionService service) {
		serviceRef = new WeakReference(service);
	}
	
	@Override
	public void handleMessage(Message msg) {
		ActionService service;
		
		switch (msg.what) {
		case 1: // activate
			service = (ActionService)serviceRef.get();
			if (service != null) {
				service.active = true;
				// Activation starts playback only when started is already set; otherwise it just
				// records the active state.
				if (service.started) service.start();
			}
			break;
		
		case 2: // deactivate
			service = (ActionService)serviceRef.get();
			if (service != null) {
				service.active = false;
				service.stop();
			}
			break;
			
		case 3: // dispose
			service = (ActionService)serviceRef.get();
			if (service != null) service.release();
			break;
			
		case 4: // results
			service = (ActionService)serviceRef.get();
			if (service != null) service.handleResults((Bundle)msg.obj);
			break;
			
		default: ;
		}
	}
}
