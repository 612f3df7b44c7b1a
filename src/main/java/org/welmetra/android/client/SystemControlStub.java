package org.welmetra.android.client;

/**
 * The binder that is a robot service's control side (ISystemControl), under the name its users give it.
 */
public abstract class SystemControlStub extends ISystemControl.Stub {
}
