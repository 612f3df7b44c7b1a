/*
 * Holds the current DownloadTask, starts it, and forwards cancel, handler and progress bar changes
 * to it. A new start replaces the reference without cancelling an earlier task, and calls made
 * before any start do nothing.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

public final class DownloadController {

  private DownloadTask task;

  public void cancel() {
    if (task != null) {
      // Sets the flag the read loop checks before each read, then cancel(true) interrupts the
      // worker thread.
      task.requestCancel();
      task.cancel(true);
    }
  }

  public void startDownload(Context context, Handler handler, ProgressBar progressBar, String url, int destinationId, String checksum) {
    try {
      task = new DownloadTask(this, context, handler, progressBar, url, destinationId, checksum);
      task.execute(new String[0]);
    } catch (Exception ev) {
    }
  }

  public void setHandler(Handler handler) {
    if (task != null) {
      task.setHandler(handler);
    }
  }

  public void setProgressBar(ProgressBar progressBar) {
    if (task != null) {
      task.setProgressBar(progressBar);
    }
  }

}
