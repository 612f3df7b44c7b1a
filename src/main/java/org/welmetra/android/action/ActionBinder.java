/*
 * Exposes the service's listener and data-source registries to bound clients over IPC. Each add or
 * remove call goes straight to the matching registry on the owning ActionService.
 */
package org.welmetra.android.action;

import org.welmetra.android.client.IDataCallback;
import org.welmetra.android.client.IDataSource;
import org.welmetra.android.client.IEventRegistry;

class ActionBinder extends IEventRegistry.Stub {

	final ActionService service;
	
	ActionBinder(ActionService service) {
		this.service = service;
	}

	@Override
	public void addCallback(IDataCallback callback) {
		service.listeners.register(callback);
	}

	@Override
	public void addSource(IDataSource source) {
		service.filters.register(source);
	}

	@Override
	public void removeCallback(IDataCallback callback) {
		service.listeners.unregister(callback);
	}

	@Override
	public void removeSource(IDataSource source) {
		service.filters.unregister(source);
	}
}
