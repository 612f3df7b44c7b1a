/*
 * Holds one request's playback state: a clip stream from an HTTP URL or a raw resource, the
 * decoder chosen from its header, and the position within the clip. Each load method closes the
 * previous source, opens the new one and reads the header. On success a feeder is registered with
 * the manager's queue, and the feeder then pulls decoded packets while playing is set. play only
 * sets that flag, rewind clears it and returns the stream to the mark left just after the header,
 * and close releases the stream, connection and feeder.
 */
package org.welmetra.android.clip;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.welmetra.android.client.IDataSource;

final class ClipSession {
    final ClipManager manager;
    final String requestCode;

    /**
     * Read by the feeder to decide whether to decode; cleared by rewind, including the rewind done
     * after the last packet is served.
     */
    boolean playing;
    DataInputStream stream;
    /**
     * Counts packets served since the last header read or rewind; the feeder compares it against
     * packetTotal.
     */
    int packetIndex;
    int packetTotal;
    ClipDecoder decoder;
    private IDataSource.Stub feeder;
    private HttpURLConnection connection;

    ClipSession(ClipManager manager, String requestCode) {
        this.manager = manager;
        this.requestCode = requestCode;
    }

    /**
     * Registers at most once, so a later successful load keeps the existing feeder.
     */
    private void startFeeding() {
        if(feeder == null) {
            feeder = new ClipFeeder(this);
            manager.queue.register(feeder);
        }
    }

    private void stopFeeding() {
        if(feeder != null) {
            IDataSource.Stub f = feeder;
            feeder = null;
            manager.queue.unregister(f);
        }
    }

    private void startPlayback() {
        packetIndex = 0;
        boolean success = readHeader();
        if(success) {
            startFeeding();
        } else {
            // Closing also unregisters any feeder left from an earlier source before the error is
            // reported.
            close();
            manager.sendError(requestCode, -6);
        }
    }

    /**
     * The expected header is a UTF version string. For the recognized versions it is followed by
     * an int entry count that must be 1, a UTF device name used to create the decoder, and a
     * non-negative int packet total.
     */
    private boolean readHeader() {
        if(stream == null) {
            return false;
        }
        try {
            String version = stream.readUTF();
            if(version == null) {
                return false;
            }
            // only known versions carry a header to parse
            if(version.equals("1.5.0") ||
               version.equals("1.4.2")) {
                int count = stream.readInt();
                if(count != 1) { //only one entry in the stream
                    return false;
                }
                String name = stream.readUTF();
                decoder = manager.service.createDevice(name, version);
                if(decoder == null) {
                    return false;
                }
                packetTotal = stream.readInt();
                if(packetTotal < 0) {
                    return false;
                }
                // The mark sits right after the header with the largest possible read limit. The
                // buffered stream therefore keeps every later byte, and rewind can return to the
                // first packet from anywhere in the clip.
                stream.mark(Integer.MAX_VALUE);
            }
            return true;
        } catch(IOException ignore) {}
        return false;
    }

    void close() {
        if(stream != null) {
            try {
                stream.close();
            } catch(IOException ignore) {}
            stream = null;
        }
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
        stopFeeding();
    }

    void loadUrl(String urlStr) {
        // Only plain http URLs are accepted; anything else, including https, is reported as error
        // -3.
        if(urlStr == null || !urlStr.startsWith("http://") ) {
            manager.sendError(requestCode, -3);
            return;
        }
        // clean up
        if(stream != null) {
            try {
                stream.close();
            } catch(IOException ignore) {}
            stream = null;
        }
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();
            // Opening the input stream performs the request, so network failures surface here as
            // IOException and are reported with the same code as a bad URL.
            stream = new DataInputStream(new BufferedInputStream(
                    connection.getInputStream()));
            startPlayback();
        } catch (MalformedURLException ignore) {
            manager.sendError(requestCode, -3);
        } catch (IOException ignore) {
            manager.sendError(requestCode, -3);
        }
    }

    void loadRawResource(String packageName, int resId) {
        if(packageName == null) {
            manager.sendError(requestCode, -4);
            return;
        }
        if(0 == resId) {
            manager.sendError(requestCode, -5);
            return;
        }
        // clean up
        if(stream != null) {
            try {
                stream.close();
            } catch(IOException ignore) {}
            stream = null;
        }
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
        // Without a context the old source is already gone and nothing is reported, which leaves
        // the session with no stream.
        if(manager.context == null) {
            return;   
        }
        PackageManager pm = manager.context.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(packageName);
            InputStream raw = res.openRawResource(resId);
            stream = new DataInputStream(new BufferedInputStream(raw));
            startPlayback();
        } catch (PackageManager.NameNotFoundException ignore) {
            manager.sendError(requestCode, -4);
        } catch (Resources.NotFoundException ignore) {
            manager.sendError(requestCode, -5);
        }
    }

    void loadNamedResource(String packageName, String name) {
        if(packageName == null) {
            manager.sendError(requestCode, -4);
            return;
        }
        if(name == null) {
            manager.sendError(requestCode, -5);
            return;
        }
        // clean up
        if(stream != null) {
            try {
                stream.close();
            } catch(IOException ignore) {}
            stream = null;
        }
        if(connection != null) {
            connection.disconnect();
            connection = null;
        }
        if(manager.context == null) {
            return;   
        }
        PackageManager pm = manager.context.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(name, "raw", packageName);
            if(0 == resId) { //no such resource
                manager.sendError(requestCode, -5);
                return;
            }
            InputStream raw = res.openRawResource(resId);
            stream = new DataInputStream(new BufferedInputStream(raw));
            startPlayback();
        } catch (PackageManager.NameNotFoundException ignore) {
            manager.sendError(requestCode, -4);
        } catch (Resources.NotFoundException ignore) {
            manager.sendError(requestCode, -5);
        }
    }

    void play() {
        // Playing needs an open stream; packets then flow on the feeder's next reads.
        if(stream == null) {
            manager.sendError(requestCode, -7);
            return;
        }
        playing = true;
    }

    void rewind() {
        playing = false;
        packetIndex = 0;
        if(stream == null) {
            manager.sendError(requestCode, -7);
            return;
        }
        // A reset failure is ignored, which leaves the stream where it was while the index is
        // already 0.
        try {
            stream.reset();
        } catch(IOException ignore) {}
    }
}
