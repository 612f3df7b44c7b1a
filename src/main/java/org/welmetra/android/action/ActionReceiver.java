/*
 * Filters the action broadcasts the service registered for and turns them into handler messages.
 * All state changes therefore run in the handler's order rather than inside onReceive.
 */
package org.welmetra.android.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class ActionReceiver extends BroadcastReceiver {

	final ActionService service;
	
	ActionReceiver(ActionService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("roboid.intent.action.ACTION_ACTIVATE".equals(action)) {
			final String actionId = intent.getStringExtra("roboid.intent.extra.ACTION_ID");
			// Activate, deactivate and result apply only when the extra ID equals this service's
			// action ID; a broadcast without that extra is ignored.
			if (actionId != null && actionId.equals(service.getActionId())) {
				service.handler.obtainMessage(1).sendToTarget();
			}
		} else if ("roboid.intent.action.ACTION_DEACTIVATE".equals(action)) {
			final String actionId = intent.getStringExtra("roboid.intent.extra.ACTION_ID");
			if (actionId != null && actionId.equals(service.getActionId())) {
				service.handler.obtainMessage(2).sendToTarget();
			}
		} else if ("roboid.intent.action.ACTION_DISPOSE".equals(action)) {
			// Dispose has no ID check, so each registered service releases its registries on any
			// such broadcast.
			service.handler.sendEmptyMessage(3);
		} else if ("roboid.intent.action.ACTION_RESULT".equals(action)) {
			final String actionId = intent.getStringExtra("roboid.intent.extra.ACTION_ID");
			if (actionId != null && actionId.equals(service.getActionId())) {
				Message msg = service.handler.obtainMessage(4);
				// The whole extras bundle travels as the message object and reaches handleResults
				// unchanged.
				msg.obj = intent.getExtras();
				msg.sendToTarget();
			}
		}
	}
}
