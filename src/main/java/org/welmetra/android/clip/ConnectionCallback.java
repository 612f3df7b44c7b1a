/*
 * Binder given to ordinary clients. It maps each registration call onto one of the controller's
 * registries: callbacks go to link, sources to eventHub and observers to dataHolder. Every call is
 * silently ignored while the service has no controller.
 */
package org.welmetra.android.clip;

import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;
import org.welmetra.android.client.IRobotListener;

class ConnectionCallback extends IRobotListener.Stub {

    final RobotService service;

    ConnectionCallback(RobotService service) {
	super();
	this.service = service;
    }

    @Override
    public void registerCallback(IDataCallback listener) {
	// Callbacks share the link registry with the controller's own battery listener.
	if (service.controller != null)
	    service.controller.addConnectionListener(listener);
    }

    @Override
    public void registerSource(IDataSource callback) {
	if (service.controller != null)
	    service.controller.addEventListener(callback);
    }

    @Override
    public void unregisterCallback(IDataCallback listener) {
	if (service.controller != null)
	    service.controller.removeConnectionListener(listener);
    }

    @Override
    public void unregisterSource(IDataSource callback) {
	if (service.controller != null)
	    service.controller.removeEventListener(callback);
    }

    @Override
    public void addObserver(IDataCallback listener) {
	if (service.controller != null)
	    service.controller.addDataListener(listener);
    }

    @Override
    public void removeObserver(IDataCallback listener) {
	if (service.controller != null)
	    service.controller.removeDataListener(listener);
    }
}
