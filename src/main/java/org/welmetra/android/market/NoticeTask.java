/*
 * Fetches notices in the background: it posts a form body to the notice query path, parses the XML
 * reply into NoticeItem objects and appends them to a list shared with NoticeManager.
 * doInBackground returns 1 on success, -1 when the context is gone, -2 without a network, -3 when
 * the request throws and -4 when parsing fails. On success onPostExecute marks the manager loaded
 * and passes the same list to the listener. Context and listener are held weakly, so a listener
 * that has been collected gets no callback.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.welmetra.android.util.NetworkUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class NoticeTask extends AsyncTask<String, Object, Integer> {
    final NoticeManager owner;

    /**
     * Weak references let the task run on without keeping the caller in memory; each stays null
     * when a null value was passed in.
     */
    private WeakReference contextRef;
    private WeakReference listenerRef;
    private final ArrayList notices;

    NoticeTask(NoticeManager owner, Context context, NoticeListener listener, ArrayList notices) {
        this.owner = owner;
        this.notices = notices;

        setContext(context);
        setListener(listener);
    }

    private Context getContext() {
        return (contextRef == null) ? null : (Context) contextRef.get();
    }

    private void setContext(Context context) {
        if (context == null) {
            contextRef = null;
            return;
        }

        // The application context is preferred because it lives as long as the process; the passed
        // context is kept only when it has none.
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            contextRef = new WeakReference(context);
        } else {
            contextRef = new WeakReference(applicationContext);
        }
    }

    private NoticeListener getListener() {
        return (listenerRef == null) ? null : (NoticeListener) listenerRef.get();
    }

    private void setListener(NoticeListener listener) {
        if (listener == null) {
            listenerRef = null;
            return;
        }

        listenerRef = new WeakReference(listener);
    }
    private static final String MARKET_HOST = "http://www.store.example";
    @Override
    protected Integer doInBackground(String... params) {
        final Context context = getContext();
        if (context == null)
            return Integer.valueOf(-1);

        if (!NetworkUtils.isNetworkConnected(context))
            return Integer.valueOf(-2);

        // Up to five attempts; the last attempt's result is returned
        int result = 1;

        // A successful pass returns at once, so retries follow only a thrown exception or a failed
        // parse. For example, -3, -3, 1 returns 1 on the third pass.
        for (int i = 0; i < 5; i++) {
            HttpURLConnection conn = null;

            try {
                final URL url = new URL(MARKET_HOST + "/query/query_notice.jsp");
                conn = (HttpURLConnection) url.openConnection();

                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Cache-Control", "no-cache");

                final OutputStream os = conn.getOutputStream();
                // params[0] is the complete form body built by NoticeManager, a cou and a lan pair
                // joined by an ampersand.
                os.write(params[0].getBytes());
                os.flush();
                os.close();

                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                final StringBuilder buffer = new StringBuilder();
                String line;

                // readLine drops line breaks, so the joined response holds the XML with its lines
                // run together.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                reader.close();

                final String response = buffer.toString();
                result = parseNotices(response);
            } catch (final Exception e) {
                // Any failure, including an error status that makes getInputStream throw, gives -3
                // and leads to another pass.
                result = -3;
            } finally {
                if (conn != null) conn.disconnect();
            }

            if (result == 1)
                return result;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // AsyncTask skips this method for a cancelled task; with no live listener nothing is
        // reported and loaded stays false.
        final NoticeListener listener = getListener();

        if (listener != null) {
            if (result.intValue() < 0) {
                listener.onError(result.intValue());
            } else {
                owner.loaded = true;
                listener.onLoaded(notices);
            }
        }
    }

    private int parseNotices(String xmlStr) {
        // A null body counts as success and adds nothing.
        if (xmlStr == null) return 1;

        final XmlPullParserFactory factory;
        final XmlPullParser parser;
        // The size before parsing marks where this pass's additions begin, so a failed parse can
        // remove only those.
        final int start = notices.size();

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlStr));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    if ("notice".equalsIgnoreCase(name)) {
                        final String title = parser.getAttributeValue(null, "title");
                        String url = parser.getAttributeValue(null, "url");

                        // A notice with no title, or with a missing or empty url, is skipped and
                        // parsing goes on with the next event.
                        if (title == null || url == null || url.length() == 0)
                            break;

                        final NoticeItem info = new NoticeItem();
                        info.title = title;

                        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
                        info.url = url;

                        info.date = parser.getAttributeValue(null, "date");
                        notices.add(info);
                    }

                    break;
                }

                eventType = parser.next();
            }
        } catch (final Exception e) {
            while (notices.size() > start) notices.remove(notices.size() - 1);
            // Entries from the failed pass were removed just above, so a retry does not add them
            // twice.
            return -4;
        }

        return 1;
    }
}
