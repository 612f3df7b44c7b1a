/*
 * Runs the repeating poll. Each message 1 sends event 4 on channel 1 through the channel manager
 * and reschedules itself 250 ms later, so polling continues until message 1 is removed.
 */
package org.welmetra.android.robot;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.welmetra.android.util.ChannelManager;

class PollHandler extends Handler {
  private final ChannelManager channelManager;

  PollHandler(Looper looper, ChannelManager appState) {
    super(looper);
    channelManager = appState;
  }

  PollHandler(ChannelManager appState) {
    channelManager = appState;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 1) {
      channelManager.sendEvent(4, 1, 0, 0, null);
      sendEmptyMessageDelayed(1, 250L);
    }
  }
}
