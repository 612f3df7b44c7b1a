package org.welmetra.android.client;

/**
 * The binder that is a robot service's data side (IRobotListener), under the name its users give it.
 */
public abstract class RobotListenerStub extends IRobotListener.Stub {
}
