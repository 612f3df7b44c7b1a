/*
 * Single receiver for raw frames and extended events forwarded by ChannelManager.
 */
package org.welmetra.android.util;

public abstract interface FrameListener
{
  public abstract void onData(byte[] data, int length);

  public abstract void onExtendedEvent(int eventType, int arg1, int arg2, int length, Object data);
}
