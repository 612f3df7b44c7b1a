/*
 * Binder the connector receives. setConfig builds a controller for the robot type from the
 * application context and calls connect; restart runs resetState; enableService forwards to
 * onConnectionChanged.
 */
package org.welmetra.android.clip;

import org.welmetra.android.client.ISystemControl;

class ServiceCallback extends ISystemControl.Stub {

    final RobotService service;

    ServiceCallback(RobotService service) {
	super();
	this.service = service;
    }

    @Override
    public void restart() {
	if (service.controller != null)
	    service.controller.resetState();
    }

    @Override
    public void setConfig(String coreKey, String clientKey, String robotType) {
	// Each call creates a new controller and overwrites the field.
	service.controller = service.createController(
		service.getApplication(), robotType);
	if (service.controller != null)
	    service.controller.connect(coreKey, clientKey);
    }

    @Override
    public void enableService(boolean enable) {
	if (service.controller != null)
	    service.controller.onConnectionChanged(enable);
    }
}
