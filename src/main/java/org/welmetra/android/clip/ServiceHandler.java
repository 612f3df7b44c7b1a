/*
 * Runs the controller's request handlers for the messages ActionReceiver posts, one handler per
 * code, passing the message's Bundle. The service is held through a weak reference, and the
 * controller is looked up when each message is handled. Messages handled before setConfig, or
 * after the service is gone, are therefore dropped.
 */
package org.welmetra.android.clip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler {

    private final WeakReference serviceRef;

    ServiceHandler(RobotService service) {
	serviceRef = new WeakReference(service);
    }

    /**
     * Null when the service has been collected or no controller has been configured yet.
     */
    private RobotController getController() {
	RobotService provider = (RobotService) serviceRef.get();
	return provider == null ? null : provider.getController();
    }

    @Override
    public void handleMessage(Message msg) {

	// Codes outside 1 to 5 pass through without effect.
	switch (msg.what) {
	case RobotService.MSG_ACTION_REQUEST: {
	    RobotController controller = getController();
	    if (controller != null)
		controller.handleActionRequest((Bundle) msg.obj);
	    break;
	}
	case RobotService.MSG_ACTION_OPEN: {
	    RobotController controller = getController();
	    if (controller != null)
		controller.handleClipOpen((Bundle) msg.obj);
	    break;
	}
	case RobotService.MSG_ACTION_CLOSE: {
	    RobotController controller = getController();
	    if (controller != null)
		controller.handleClipClose((Bundle) msg.obj);
	    break;
	}
	case RobotService.MSG_ACTION_PLAY: {
	    RobotController controller = getController();
	    if (controller != null)
		controller.handleClipPlay((Bundle) msg.obj);
	    break;
	}
	case RobotService.MSG_ACTION_STOP: {
	    RobotController controller = getController();
	    if (controller != null)
		controller.handleClipStop((Bundle) msg.obj);
	    break;
	}
	}
    }
}
