/*
 * Downloads one URL into the download cache directory on a background thread, reporting percent
 * progress to a ProgressBar and the outcome to a Handler. onPreExecute resolves the directory and
 * deletes an older file of the same name, download streams the body there, and onPostExecute
 * hashes the file with SHA-1 and compares the result to the expected checksum. The handler
 * receives 1 when the download throws, 2 when hashing fails or the checksum differs, and 3 with
 * the file's Uri on a match. After requestCancel, progress updates and the result are dropped.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

class DownloadTask extends AsyncTask {

  final DownloadController owner;
  private Context context;
  private Handler handler;
  private ProgressBar progressBar;
  private String url;
  private String fileName;
  private File cacheDir;
  /**
   * Expected size in bytes used as the divisor for percentages; it is filled from the
   * destinationId constructor argument.
   */
  private int fileSize;
  private String checksum;
  private boolean cancelled;
  
  DownloadTask(DownloadController owner, Context context, Handler handler, ProgressBar progressBar, String url, int destinationId, String checksum) {
    this.owner = owner;
    this.context = context;
    this.handler = handler;
    this.progressBar = progressBar;
    this.url = url;
    // Takes everything after the last '/', e.g. "x/y/pkg.zip" gives "pkg.zip"; with no '/',
    // lastIndexOf gives -1 and the whole string is used.
    fileName = this.url.substring(this.url.lastIndexOf("/") + 1);
    fileSize = destinationId;
    this.checksum = checksum;
  }

  protected String download(String... params) {
    HttpURLConnection urlconnection = null;
    InputStream ipStream = null;
    OutputStream opStream = null;

    try {
      URL actURL = new URL(url);
      urlconnection = (HttpURLConnection)actURL.openConnection();

      urlconnection.setInstanceFollowRedirects(true);

      ipStream = urlconnection.getInputStream();
      opStream = new FileOutputStream(new File(cacheDir, fileName));

      int nRead;
      byte[] data = new byte[1024];
      int nOut = 0;

      // The cancel flag is checked before each read, so a cancel stops after at most one more
      // 1024-byte chunk.
      while (cancelled == false && (nRead = ipStream.read(data, 0, data.length)) != -1) {
        opStream.write(data, 0, nRead);
        nOut += nRead;
        // Computed in long so nOut*100 cannot overflow, e.g. 512000 of 1024000 bytes gives 50; a
        // fileSize of 0 throws ArithmeticException and ends in message 1.
        publishProgress(new Integer[] {(int)((long)nOut * 100 / fileSize)});
      }

      ipStream.close();
      opStream.close();
      return fileName;
    } catch (Exception ex) {
      // Sent from the worker thread; Handler delivers the message on its own looper thread.
      handler.sendEmptyMessage(1);
    } finally {
      if (ipStream != null) {
        try {
          ipStream.close();
        } catch (Exception e) {
        }
      }
      if (opStream != null) {
        try {
          opStream.close();
        } catch (Exception e) {
        }
      }
      if (urlconnection != null) {
        urlconnection.disconnect();
      }
    }

    return null;
  }

  void requestCancel() {
    cancelled = true;
  }

  void setHandler(Handler handler) {
    this.handler = handler;
  }

  void setProgressBar(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }

  protected void verifyChecksum(String result) {
    // A cancelled task sends no message at all.
    if (cancelled == true) {
      return;
    }

    if (result != null) {
      FileInputStream fis = null;
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        fis = new FileInputStream(new File(cacheDir, result));

        byte[] buffer = new byte[1024];
        int nRead;
        while ((nRead = fis.read(buffer)) != -1) {
          md.update(buffer, 0, nRead);
        }

        byte[] sha1Checksum = md.digest();
        String hexSHA1 = Hex.encode(sha1Checksum, true);
        Log.v("WelmeTra", "checksum: " + hexSHA1);

        // Exact, case-sensitive comparison with the string Hex.encode returns.
        if (checksum.equals(hexSHA1) == true) {
          Message msg = handler.obtainMessage(3, Uri.fromFile(new File(cacheDir, result)));
          msg.sendToTarget();
        } else {
          handler.sendEmptyMessage(2);
        }
      } catch (Exception ev) {
        handler.sendEmptyMessage(2);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  protected void updateProgress(Integer... progress) {
    if (cancelled == true) {
      return;
    }

    int displayProgress = progress[0];
    // Clamped at 100 because the body can exceed the expected size.
    displayProgress = displayProgress > 100 ? 100 : displayProgress;
    Log.v("WelmeTra", "download: " + displayProgress);
    progressBar.setProgress(displayProgress);
  }

  @Override
  protected Object doInBackground(Object... params) {
    return download((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    verifyChecksum((String)result);
  }

  @Override
  protected void onPreExecute() {
    try {
      cacheDir = CacheDirectories.getDownloadDir(context);
      // Once the directory is known the task drops its context reference for the rest of the
      // download.
      context = null;
      File zipFile = new File(cacheDir, fileName);

      // Removing a leftover file first means its content cannot be hashed in place of the new
      // download.
      if (zipFile.exists()) {
        zipFile.delete();
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onProgressUpdate(Object... values) {
    updateProgress((Integer[])values);
  }

}
