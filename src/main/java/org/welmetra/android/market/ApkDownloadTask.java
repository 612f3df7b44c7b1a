/*
 * Downloads an app's package file in the background and then opens the system installer on it.
 * onPreExecute resolves the download directory on the UI thread, so the directory field is set
 * before doInBackground runs. doInBackground hands off to downloadApk, which builds the URL from
 * the item's fields, streams the response into a file in that directory and publishes progress.
 * onProgressUpdate forwards each value to updateProgress, which stores a capped percentage on the
 * item. onPostExecute passes the saved file name, or null on failure, to openInstaller.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.welmetra.android.util.CacheDirectories;

class ApkDownloadTask extends AsyncTask<String, Integer, String> {

	final ApkDownloader downloader;
	private AppItem app;
	private Context context;
	private File directory;

	ApkDownloadTask(ApkDownloader downloader, Context context, AppItem app) {
		this.downloader = downloader;
		this.context = context;
		this.app = app;
	}
	
    protected String downloadApk(String... urls) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        int read = 0;
        String name = null;
        try {
        	// The same name is the local file name, the last URL segment and the value returned on
        	// success.
        	name = app.id + ".apk";
        	StringBuilder builder = new StringBuilder();
        	builder.append(app.packageId);
        	builder.append(app.id);
        	builder.append("/");
        	builder.append(name);
            // The parts are joined with no separator between packageId and id, so packageId "P"
            // with id "7" gives "P77/7.apk"... more exactly "P7/7.apk".
            URL url = new URL(builder.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            in = connection.getInputStream();
            // The expected size comes from app.position; zero or less counts as unknown, and then
            // each chunk reports 100.
            int total = app.position;
            File file = new File(directory, name);
            out = new FileOutputStream(file);
            byte buffer[] = new byte[1024];
            for (;;) {
            	int count = in.read(buffer, 0, buffer.length);
            	if (count == -1)
            		break;
            	out.write(buffer, 0, count);
            	read += count;
                if (total > 0) {
                	// The 100L makes the multiply run in long, so read * 100 cannot overflow int
                	// on files above about 21 million bytes; read 512000 of a total of 1024000
                	// gives 50.
                	int percent = (int) (100L * read / total);
                	publishProgress(Integer.valueOf(percent));
                }
                else                     
                	publishProgress(Integer.valueOf(100));
            }
            // The streams are closed here on the success path; the finally block closes them again
            // and ignores any exception.
            in.close();
            out.close();
            // The item is deselected only after the whole response has been copied.
            app.selected = false;
        } catch (Exception e) {
            // Any failure (bad URL, HTTP or I/O error) returns null, so onPostExecute skips the
            // installer.
            name = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return name;
    }
    
    /**
     * Runs on the UI thread. app.notifyReady is called whether or not the download worked. The
     * installer is started only for a non-null name, with FLAG_ACTIVITY_NEW_TASK because the
     * context is not necessarily an activity.
     */
    protected void openInstaller(String archive) {
    	app.notifyReady();
		if (archive != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				File file = new File(directory, archive);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
   /**
    * Values above 100 can come from a body longer than the expected size; they are clamped. The
    * result goes into app.total and then to app.notifyError.
    */
   protected void updateProgress(Integer...values) {
	   int progress =  values[0].intValue();
	   if (progress > 100)
		   progress = 100;
	   app.total = progress;
	   app.notifyError(progress);
    }

	@Override
	protected String doInBackground(String... params) {
		return downloadApk(params);
	}
    
   @Override
    protected void onPostExecute(String result) {
	   openInstaller(result);
    }
	   
   @Override
	protected void onPreExecute() {
		   // This runs on the UI thread before doInBackground, so downloadApk and openInstaller
		   // both see the directory.
		   directory = CacheDirectories.getDownloadDir(context);
	}
	   
	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
    }
}
