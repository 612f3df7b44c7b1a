package org.welmetra.android.client;

/**
 * The binder that is an action service's client registry (IEventRegistry), under the name its users give it.
 */
public abstract class EventRegistryStub extends IEventRegistry.Stub {
}
