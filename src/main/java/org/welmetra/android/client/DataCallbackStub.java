package org.welmetra.android.client;

/**
 * The binder that receives a robot service's data (IDataCallback), under the name its users give it.
 */
public abstract class DataCallbackStub extends IDataCallback.Stub {
}
