/*
 * Runs a market search in the background. It posts the prepared UTF-8 form body to the search
 * path, parses the XML reply into AppItem and GoodsItem objects, and appends them to two lists
 * shared with SearchRequestManager. doInBackground returns 1 on success, -1 when the context is
 * gone, -2 without a network, -3 when the request throws and -4 when parsing fails. On success
 * onPostExecute marks the owner loaded and passes both lists to the listener; otherwise it reports
 * the negative code. Context and listener are held weakly.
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

final class SearchTask extends AsyncTask<String, Object, Integer> {
    final SearchRequestManager owner;

    private WeakReference contextRef;
    private WeakReference listenerRef;
    private final ArrayList apps;
    private final ArrayList goods;

    /**
     * Results go into the two lists passed in: app receives AppItem entries and activity receives
     * GoodsItem entries.
     */
    SearchTask(SearchRequestManager owner, Context context, SearchResultListener listener, ArrayList app, ArrayList activity) {
        this.owner = owner;
        this.apps = app;
        this.goods = activity;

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

    private SearchResultListener getListener() {
        return (listenerRef == null) ? null : (SearchResultListener) listenerRef.get();
    }

    private void setListener(SearchResultListener listener) {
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

        // A successful pass returns at once, so a reply that parses on the second try returns 1
        // with no further requests.
        for (int i = 0; i < 5; i++) {
            HttpURLConnection conn = null;

            try {
                final URL url = new URL(MARKET_HOST + "/query/query_search2.jsp");
                conn = (HttpURLConnection) url.openConnection();

                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setRequestProperty("Cache-Control", "no-cache");

                final OutputStream os = conn.getOutputStream();
                // The body is sent as UTF-8, as the header states, which matches the UTF-8
                // encoding of the keyword in SearchRequestManager.
                os.write(params[0].getBytes("utf-8"));
                os.flush();
                os.close();

                // The reply is decoded with the platform default charset, and readLine drops line
                // breaks as the lines are joined.
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                final StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                reader.close();

                final String response = buffer.toString();
                result = parseResults(response);
            } catch (final Exception e) {
                // Any exception, including an error status thrown by getInputStream, gives -3 and
                // leads to another pass.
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
        // AsyncTask skips this for a cancelled task; with no live listener nothing is reported and
        // loaded stays false.
        final SearchResultListener listener = getListener();

        if (listener != null) {
            if (result.intValue() < 0) {
                listener.onError(result.intValue());
            } else {
                owner.loaded = true;
                listener.onLoaded(apps, goods);
            }
        }
    }

    private int parseResults(String xmlStr) {
        // A null body counts as success and adds nothing.
        if (xmlStr == null) return 1;

        // These sizes mark where this pass's entries start, so a failed parse removes only those.
        final int appCount = apps.size();
        final int goodsCount = goods.size();

        final XmlPullParserFactory factory;
        final XmlPullParser parser;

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

                    if ("app".equalsIgnoreCase(name)) {
                        final String id = parser.getAttributeValue(null, "id");
                        final String title = parser.getAttributeValue(null, "title");

                        // An entry with no id or no title is skipped, and parsing goes on with the
                        // next event.
                        if (id == null || title == null) break;

                        final AppItem item = new AppItem();

                        item.id = id;

                        item.icon = parser.getAttributeValue(null, "icon");
                        item.title = title;
                        item.provider = parser.getAttributeValue(null, "provider");

                        // A version that is not a whole number leaves item.version as it was.
                        String value = parser.getAttributeValue(null, "version");
                        if (value != null) {
                            try {
                                item.version = Integer.parseInt(value);
                            } catch (final NumberFormatException e) {
                            }
                        }

                        apps.add(item);
                    } else if ("goods".equalsIgnoreCase(name)) {
                        final String id = parser.getAttributeValue(null, "id");
                        final String title = parser.getAttributeValue(null, "title");

                        if (id == null || title == null) break;

                        final GoodsItem item = new GoodsItem();

                        item.id = id;
                        // The category attribute is stored in category2 and the icon attribute in
                        // summary.
                        item.category2 = parser.getAttributeValue(null, "category");

                        item.summary = parser.getAttributeValue(null, "icon");
                        item.title = title;
                        item.provider = parser.getAttributeValue(null, "provider");

                        String value = parser.getAttributeValue(null, "score");
                        if (value != null) {
                            try {
                                item.score = Integer.parseInt(value);
                            } catch (final NumberFormatException e) {
                            }
                        }

                        // priority, order and weight start at -1, so an absent or unparsable
                        // price1, price2 or rate stays -1; a price1 of 8 gives priority 8, and a
                        // rate of 4.5 gives weight 4.5.
                        item.priority = -1;
                        value = parser.getAttributeValue(null, "price1");
                        if (value != null) {
                            try {
                                item.priority = Integer.parseInt(value);
                            } catch (final NumberFormatException e) {
                            }
                        }

                        item.order = -1;
                        value = parser.getAttributeValue(null, "price2");
                        if (value != null) {
                            try {
                                item.order = Integer.parseInt(value);
                            } catch (final NumberFormatException e) {
                            }
                        }

                        item.weight = -1.0f;
                        value = parser.getAttributeValue(null, "rate");
                        if (value != null) {
                            try {
                                item.weight = Float.parseFloat(value);
                            } catch (final NumberFormatException e) {
                            }
                        }

                        goods.add(item);
                    }

                    break;
                }

                eventType = parser.next();
            }
        } catch (final Exception e) {
            // Clearing these sublists removes only this pass's entries, so a retry does not
            // duplicate them.
            apps.subList(appCount, apps.size()).clear();
            goods.subList(goodsCount, goods.size()).clear();
            return -4;
        }

        return 1;
    }
}
