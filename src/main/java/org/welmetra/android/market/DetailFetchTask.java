/*
 * Fetches one app's detail on a background thread, parses the XML reply into an AppItem and hands
 * it back on the main thread. fetchDetails posts the form body it gets as params[0], trying up to
 * five times. parseXml turns each reply into a status code plus the result item. onPostExecute
 * puts a successful item into the cache map it shares with AppDetailLoader, then deliverResult
 * sends negative codes to onLoadFailed and others to onLoaded. Context and callback are held
 * weakly, so once the callback is collected the result is simply dropped.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.NetworkUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class DetailFetchTask extends AsyncTask {

    /**
     * Holds the application context when one exists, so the task does not keep an activity alive;
     * see setContext.
     */
    private WeakReference contextRef;

    private WeakReference callbackRef;

    /**
     * Written by parseXml on the worker thread and read in onPostExecute and deliverResult after
     * the task finishes.
     */
    private AppItem result;

    private final String appId;

    /**
     * The same map AppDetailLoader reads. It is written only from onPostExecute, on the main
     * thread, and only for a successful fetch.
     */
    private final HashMap cache;

    DetailFetchTask(Context context, DetailCallback callback, String appId,
            HashMap cache) {
        this.appId = appId;
        this.cache = cache;
        setContext(context);
        setCallback(callback);
    }

    /**
     * Returns 1 when the reply parses, and also when the text is null, or -4 when the parser
     * throws. Elements are matched by name at any depth: preview adds an image, require adds a
     * group of linked apps, and app fills the item's single-value fields.
     */
    private int parseXml(Resources resources, String datas) {
        int result = 1;

        if (datas != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory
                        .newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(datas));
                int event = parser.getEventType();

                // A new item is made on each call, so a retry in fetchDetails never mixes fields
                // from an earlier reply.
                this.result = new AppItem();
                AppItem item = this.result;
                item.id = this.appId;

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("preview".equalsIgnoreCase(name)) {
                            String url = parser.getAttributeValue(null, "url");
                            if (url != null) {
                                item.images.add(url);
                            }
                        } else if ("require".equalsIgnoreCase(name)) {
                            // The item attribute holds a JSON array of [id, title] arrays. Each
                            // valid pair becomes a MarketItem, bad entries are skipped, and an
                            // unparsable attribute adds nothing.
                            String requirement = parser.getAttributeValue(null,
                                    "item");
                            try {
                                JSONArray array = new JSONArray(requirement);
                                int number = array.length();
                                if (number > 0) {
                                    ArrayList items = new ArrayList();
                                    for (int i = 0; i < number; i++) {
                                        try {
                                            JSONArray app = array
                                                    .getJSONArray(i);
                                            MarketItem marketItem = new MarketItem();
                                            marketItem.id = app.getString(0);
                                            marketItem.title = app.getString(1);
                                            items.add(marketItem);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // One require element adds one group, even if every entry in
                                    // it was skipped.
                                    item.subItems.add(items);
                                }
                            } catch (Exception e) {

                            }
                        } else if ("app".equalsIgnoreCase(name)) {
                            item.icon = parser.getAttributeValue(null, "icon");
                            String folder = parser.getAttributeValue(null,
                                    "folder");
                            // Known folder keys such as book or coding are replaced by localized
                            // group names. Any other value is kept as sent.
                            if (folder != null && folder.length() > 0) {
                                if (folder.equalsIgnoreCase("book")) {
                                    folder = resources
                                            .getString(R.string.group_book);
                                } else if (folder.equalsIgnoreCase("card")) {
                                    folder = resources
                                            .getString(R.string.group_card);
                                } else if (folder.equalsIgnoreCase("board")) {
                                    folder = resources
                                            .getString(R.string.group_board);
                                } else if (folder.equalsIgnoreCase("game")) {
                                    folder = resources
                                            .getString(R.string.group_game);
                                } else if (folder.equalsIgnoreCase("story")) {
                                    folder = resources
                                            .getString(R.string.group_story);
                                } else if (folder.equalsIgnoreCase("coding")) {
                                    folder = resources
                                            .getString(R.string.group_coding);
                                }
                            }
                            item.folder = folder;
                            item.title = parser.getAttributeValue(null, "title");
                            item.provider = parser.getAttributeValue(null,
                                    "provider");
                            String version = parser
                                    .getAttributeValue(null, "version");
                            if (version != null) {
                                // A non-numeric version leaves the field at its default.
                                try {
                                    item.version = Integer.parseInt(version);
                                } catch (NumberFormatException e) {
                                }
                            }
                            item.email = parser.getAttributeValue(null, "email");
                            item.phone = parser.getAttributeValue(null, "phone");
                            item.webpage = parser.getAttributeValue(null,
                                    "webpage");
                            if (item.webpage != null
                                    && item.webpage.length() != 0) {
                                if (!item.webpage.startsWith("http://")
                                        && !item.webpage.startsWith("https://")) {
                                    item.webpage = "http://" + item.webpage;
                                }
                            }
                            String age_from = parser.getAttributeValue(null,
                                    "age_from");
                            String age_to = parser.getAttributeValue(null,
                                    "age_to");
                            // Both bounds are needed. formatAge treats a negative bound as open,
                            // and a bad number leaves age unset.
                            if (age_from != null && age_to != null) {
                                try {
                                    item.age = formatAge(resources,
                                            Integer.parseInt(age_from),
                                            Integer.parseInt(age_to));
                                } catch (Exception e) {
                                }
                            }

                            item.date = parser.getAttributeValue(null, "date");
                            String os = parser.getAttributeValue(null, "os");
                            if (os != null) {
                                item.os = resources.getString(
                                        R.string.builtin_market_os_format, os);
                            }
                            String filesize = parser.getAttributeValue(null,
                                    "filesize");
                            if (filesize != null) {
                                try {
                                    // The raw byte count is kept in position and a readable size
                                    // in fileSize. Example: 524288 bytes is 512.0 KB, which is
                                    // under 1024, so the result is "512 KB". 3145728 bytes is 3072
                                    // KB, so it is divided again to give "3.00 MB".
                                    item.position = Integer.parseInt(filesize);
                                    float size = item.position / 1024.0f;
                                    if (size < 1024) {
                                        item.fileSize = String.format("%d KB",
                                                (int) size);
                                    } else {
                                        size /= 1024.0f;
                                        item.fileSize = String.format("%.2f MB",
                                                size);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }
                            item.videoUrl = parser.getAttributeValue(null,
                                    "video");
                            if (item.videoUrl != null
                                    && item.videoUrl.length() != 0) {
                                // Same scheme rule as for the webpage.
                                if (!item.videoUrl.startsWith("http://")
                                        && !item.videoUrl.startsWith("https://")) {
                                    item.videoUrl = "http://" + item.videoUrl;
                                }
                            }

                            item.description = parser.getAttributeValue(null,
                                    "description");
                            item.packageId = parser.getAttributeValue(null,
                                    "base");
                        }
                    }
                    // If several app elements appear, each one overwrites the single-value fields,
                    // so the last one wins.
                    event = parser.next();
                }
            } catch (Exception e) {
                // Fields already filled stay in result, but the -4 code makes fetchDetails try
                // again.
                result = -4;
            }
        }
        return result;
    }
    
    private Context getContext() {
        return (contextRef == null ? null : (Context) contextRef.get());
    }
    
    /**
     * A negative bound means open. Example: (-1, -1) gives the all-ages text, (-1, 12) uses
     * format2 with 12, (3, -1) uses format1 with 3, and (3, 12) uses format3 with both.
     */
    private String formatAge(Resources resources, int fromAge, int toAge) {
        String result;
        if (fromAge < 0) {
            if (toAge < 0) {
                result = resources.getString(R.string.builtin_market_age_all);
            } else {
                result = resources.getString(
                        R.string.builtin_market_age_format2, toAge);
            }
        } else if (toAge < 0) {
            if (fromAge < 0) {
                result = resources.getString(R.string.builtin_market_age_all);
            } else {
                result = resources.getString(
                        R.string.builtin_market_age_format1, fromAge);
            }
        } else {
            result = resources.getString(R.string.builtin_market_age_format3,
                    fromAge, toAge);
        }
        return result;
    }
    
    /**
     * Prefers the application context and falls back to the given one only when that is null.
     */
    private void setContext(Context context) {
        if (context == null) {
            contextRef = null;
        } else {
            Context value = context.getApplicationContext();
            if (value == null) {
                contextRef = new WeakReference(context);
            } else {
                contextRef = new WeakReference(value);
            }
        }
    }

    /**
     * A null callback leaves the reference null, which getCallback reports as no callback.
     */
    private void setCallback(DetailCallback callback) {
        if (callback == null) {
            callbackRef = null;
        } else {
            callbackRef = new WeakReference(callback);
        }
    }

    private DetailCallback getCallback() {
        return (callbackRef == null ? null
                : (DetailCallback) callbackRef.get());
    }

    /**
     * Returns -1 if the context is gone and -2 when NetworkUtils reports no connection. Otherwise
     * it returns the code from the last attempt: 1 for success, -3 when the request or read
     * throws, -4 when parsing fails.
     */
    protected Integer fetchDetails(String... params) {
        Integer result;
        Context context = getContext();
        if (context == null) {
            result = -1;
        } else {
            Resources resources = context.getResources();
            if (NetworkUtils.isNetworkConnected(context)) {
                result = null;
                // up to five attempts, stopping at the first successful parse
                for (int index = 0; index < 5; index++) {
                    // Each attempt opens a new connection, which the finally block closes whether
                    // the attempt succeeds or not.
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(
                                "http://www.store.example/query/details_apps3.jsp");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setDefaultUseCaches(false);
                        conn.setRequestProperty("Accept", "*/*");
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Cache-Control", "no-cache");

                        OutputStream os = conn.getOutputStream();
                        // params[0] is the form body built by AppDetailLoader, encoded with the
                        // platform default charset.
                        os.write(params[0].getBytes());
                        os.flush();
                        os.close();

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        String buffer = null;
                        StringBuilder builder = new StringBuilder();
                        // Lines are joined without separators before parsing.
                        while ((buffer = reader.readLine()) != null) {
                            builder.append(buffer);
                        }
                        reader.close();

                        result = parseXml(resources, builder.toString());
                    } catch (Exception ex) {
                        result = -3;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    // A failed attempt keeps its negative code, so after five failures the last
                    // one is returned.
                    if (result == 1) {
                        break;
                    }
                }
            } else {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Any code below zero reports failure, and 1 reports the parsed item. Nothing is delivered if
     * the callback was collected or never set.
     */
    protected void deliverResult(Integer result) {
        DetailCallback callback = getCallback();
        if (callback != null) {
            if (result < 0) {
                callback.onLoadFailed(result);
            } else {
                callback.onLoaded(this.result);
            }
        }
    }

    /**
     * Runs fetchDetails with the request strings; its Integer code is passed on to onPostExecute.
     */
    @Override
    protected Object doInBackground(Object... params) {
        return fetchDetails((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Caching happens before delivery, so a load started from the callback already hits the
        // cache. The key is the requested app id, which parseXml copied into the item.
        if ((Integer) result == 1) cache.put(this.result.id, this.result);
        deliverResult((Integer) result);
    }
}
