/*
 * Receives the five action and clip broadcasts the service registers for and turns each into a
 * message on the service handler, with the intent's extras Bundle as the message object. No
 * controller work happens here; it runs later, when the handler processes the message. Intents
 * with any other action are ignored.
 */
package org.welmetra.android.clip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class ActionReceiver extends BroadcastReceiver {

    final RobotService service;

    ActionReceiver(RobotService service) {
	super();
	this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();

	// getExtras may return null; every controller handler method returns early on a null bundle,
	// so such an intent is dropped there.
	if ("roboid.intent.action.ACTION_REQ".equals(action)) {
	    Message message = service.handler
		    .obtainMessage(RobotService.MSG_ACTION_REQUEST);
	    message.obj = intent.getExtras();
	    message.sendToTarget();
	} else if ("roboid.intent.action.CLIP_OPEN".equals(action)) {
	    Message message = service.handler.obtainMessage(RobotService.MSG_ACTION_OPEN);
	    message.obj = intent.getExtras();
	    message.sendToTarget();
	} else if ("roboid.intent.action.CLIP_CLOSE".equals(action)) {
	    Message message = service.handler.obtainMessage(RobotService.MSG_ACTION_CLOSE);
	    message.obj = intent.getExtras();
	    message.sendToTarget();
	} else if ("roboid.intent.action.CLIP_PLAY".equals(action)) {
	    Message message = service.handler.obtainMessage(RobotService.MSG_ACTION_PLAY);
	    message.obj = intent.getExtras();
	    message.sendToTarget();
	} else if ("roboid.intent.action.CLIP_STOP".equals(action)) {
	    Message message = service.handler.obtainMessage(RobotService.MSG_ACTION_STOP);
	    message.obj = intent.getExtras();
	    message.sendToTarget();
	}
    }
}
