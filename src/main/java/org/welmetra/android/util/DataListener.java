/*
 * Callback for events that ChannelManager broadcasts to every registered listener.
 */
package org.welmetra.android.util;

public abstract interface DataListener
{
  public abstract void onEvent(int eventType, int arg1, int arg2, Object data);
}
