/*
 * Receives state changes, found names and error codes from RobotConnector's notify tasks.
 */
package org.welmetra.android.util;

public abstract interface StatusListener
{
  public abstract void onStateChanged(int state);

  public abstract void onNameFound(String name);

  public abstract void onErrorCode(int code);
}
