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

/**
 * An async task which posts a query to the market server and parses the returned app list
 * in the background. The parsed items are saved in {@code results} for delivery to the callback.
 */
final class AppListTask extends AsyncTask<String, Void, Integer> {
    /**
     * A weak reference to the context ensures that we don't leak the activity context
     * if the activity is destroyed (e.g. for a configuration change) while the task is running.
     */
    private WeakReference contextRef;

    // page index; 0 requests the recommended list
    private final int page;
    private final ArrayList results;

    // outer class reference
    final AppListLoader owner;

    /**
     * A weak reference to the callback to ensure that the UI is not leaked.
     */
    private WeakReference callbackRef;

    AppListTask(AppListLoader owner, Context context, AppListCallback callback,
            int page, ArrayList results) {
        super();
        this.owner = owner;
        this.page = page;
        this.results = results;

        // Keep weak references to the data sources
        setContext(context);
        setCallback(callback);
    }
    
    private int parseResponse(String response) {
        if (response == null) {
            return 1;
        }
        final int start = results.size();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    final String tag = xpp.getName(); 
                    if ("app".equalsIgnoreCase(tag)) {
                        final String id = xpp.getAttributeValue(null, "id");
                        final String title = xpp.getAttributeValue(null, "title");
                        if (id != null && title != null) {
                            final AppItem item = new AppItem();
                            // item id is app package id
                            item.id = id;
                            // icon is the app icon file name
                            item.icon = xpp.getAttributeValue(null, "icon");
                            // app name
                            item.title = title;
                            // app provider
                            item.provider = xpp.getAttributeValue(null, "provider");
                            final String version = xpp.getAttributeValue(null, "version");
                            if (version != null) {
                                try {
                                    item.version = Integer.parseInt(version);
                                } catch (NumberFormatException e) {
                                }
                            }
                            results.add(item);
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Drop the items parsed from this failed response
            results.subList(start, results.size()).clear();
            // Return a parsing error
            return -4;
        }
        // The parsing succeeded
        return 1;
    }

    /**
     * This method is called on a background thread and must not touch the UI.
     */
    @Override
    protected Integer doInBackground(String... params) {
        // Get the context. If it's not available, bail.
        final Context context = getContext();
        if (context == null) {
            return -1;
        }
        if (!NetworkUtils.isNetworkConnected(context)) {
            return -2;
        }
        String request = params[0];
        if (page == 0) {
            MarketManager.getMyGoods().load(context);
            final ArrayList ids = MarketManager.getMyGoods().getIds(); 
            if (ids.size() > 0) {
                final StringBuilder builder = new StringBuilder(params[0]);
                for (String id : (ArrayList<String>) ids) {
                    builder.append("&myg=").append(id);
                }
                request = builder.toString();
            } else {
                return 1;
            }
        }
        String urlString = (page == 0) ? "http://www.store.example/query/query_recommend2.jsp" : "http://www.store.example/query/query_apps2.jsp";
        int result = 1;
        for (int retry = 0; retry < 5; retry++) {
            // Create the HTTP POST request
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // For POST, we can't cache
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Prevent caching for real
                conn.setRequestProperty("Cache-Control", "no-cache");
                OutputStream outStream = conn.getOutputStream();
                outStream.write(request.getBytes());
                outStream.flush();
                outStream.close();
                // Get the response
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                // Close the stream
                in.close();
                // Parse the response
                result = parseResponse(response.toString());
            } catch (Exception e) {
                result = -3;
            } finally {
                // Close the connection
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (result == 1) {
                break;
            }
        }
        return result;
    }

    /**
     * This method is called on the UI thread and must not have any lengthy operations.
     */
    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    /**
     * Delivers the result of the request via a callback to the UI.
     */
    protected void deliverResult(Integer result) {
        // Get a reference to the UI callback. If it's still active, call it back.
        final AppListCallback callback = getCallback();
        if (callback != null) {
            if (result < 0) {
                callback.onError(result);
            } else {
                // The items are in the results list.
                owner.loaded = true;
                callback.onLoaded(page, results);
            }
        }
    }

    /** Converts a weak reference to the context into a reference that is safe to use.*/
    private Context getContext() {
        return contextRef == null ? null : (Context) contextRef.get();
    }

    /** Saves the context. We use the application context to avoid leaking activities. */
    private void setContext(Context context) {
        if (context == null) {
            contextRef = null;
        } else {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                contextRef = new WeakReference(context);
            } else {
                contextRef = new WeakReference(appContext);
            }
        }
    }

    /** Sets a weak reference to the callback to ensure that we don't leak the activity. */
    private void setCallback(AppListCallback callback) {
        if (callback == null) {
            callbackRef = null;
        } else {
            callbackRef = new WeakReference(callback);
        }
    }

    /** Converts a weak reference to the callback into a reference that is safe to use. */
    private AppListCallback getCallback() {
        return callbackRef == null ? null : (AppListCallback) callbackRef.get();
    }
}
