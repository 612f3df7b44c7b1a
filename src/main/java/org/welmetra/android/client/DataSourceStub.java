package org.welmetra.android.client;

/**
 * The binder that is polled for packets by a robot service (IDataSource), under the name its users give it.
 */
public abstract class DataSourceStub extends IDataSource.Stub {
}
