/*
 * Background query that posts the market request, parses the XML reply and hands the result to a
 * MarketLoadListener on the main thread. doInBackground runs fetch, which adds a myg parameter for
 * each saved-goods category, tries the POST up to five times and fills the loader's shared lists
 * through parseResponse. onPostExecute runs deliver, which reports negative codes as errors and
 * otherwise marks the loader loaded. The context and listener are held weakly, so a closed screen
 * is not kept alive and then receives nothing. Codes: 1 success, -1 no context, -2 no network, -3
 * request failure, -4 parse failure.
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
import java.util.Iterator;

import org.welmetra.android.util.NetworkUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
final class QueryTask extends AsyncTask<String, Integer, Integer> {

	final MarketLoader loader;

	// The loader's own lists array, filled in place: index 0 gets recommend items, 1 goods items
	// and 2 app items.
	private final ArrayList[] results;

	private WeakReference contextRef;
	private WeakReference listenerRef;

	QueryTask(MarketLoader loader, Context context, MarketLoadListener listener, ArrayList[] results) {
		super();
		this.loader = loader;
		this.results = results;
		setContext(context);
		setListener(listener);
	}

	/**
	 * Parses the query response into the notice and the three item lists.
	 * Returns 1 on success and -4 on a parse error.
	 */
	private int parseResponse(final String str) {
		int errCode = 1;
		// List sizes before parsing are recorded so a failed parse can cut each list back to what
		// it held; for example a list of 3 that grew to 7 is trimmed back to 3.
		final int[] sizes = new int[results.length];
		for (int k = 0; k < results.length; k++) {
			sizes[k] = results[k].size();
		}

		if (str != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(str));
				ArrayList list;
				int eventType = parser.getEventType();
				// Only start tags are acted on; each known element is read from its attributes
				// alone, while unknown elements and text are skipped.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
					case XmlPullParser.START_TAG: {
						String name = parser.getName();
						if ("notice".equalsIgnoreCase(name)) {

							String title = parser.getAttributeValue(null, "title");
							String banner = parser.getAttributeValue(null, "banner");
							String url = parser.getAttributeValue(null, "url");

							// A notice needs all three attributes, and a later notice element
							// replaces an earlier one.
							if (title != null && banner != null && url != null) {
								NoticeItem item = new NoticeItem();
								item.title = title;
								item.summary = banner;
								if (url != null && url.length() != 0 && !url.startsWith("http://") && !url.startsWith("https://")) {
									url = "http://" + url;
								}
								item.url = url;
								loader.notice = item;
							}

						} else if ("recommend".equalsIgnoreCase(name)) {

							String id = parser.getAttributeValue(null, "id");
							String title = parser.getAttributeValue(null, "title");
							// Items lacking an id or title are skipped; an unparsable version
							// leaves item.version at its initial value.
							if (id != null && title != null) {
								list = results[0];
								AppItem item = new AppItem();
								item.id = id;
								item.icon = parser.getAttributeValue(null, "icon");
								item.title = title;
								item.provider = parser.getAttributeValue(null, "provider");
								String s = parser.getAttributeValue(null, "version");
								if (s != null) {
									try {
										item.version = Integer.parseInt(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}
								list.add(item);
							}

						} else if ("goods".equalsIgnoreCase(name)) {
							String id = parser.getAttributeValue(null, "id");
							String title = parser.getAttributeValue(null, "title");
							if (id != null && title != null) {
								list = results[1];
								GoodsItem item = new GoodsItem();
								item.id = id;
								// The goods category goes to category2 and the icon name to
								// summary, which MyGoodsAdapter later joins into the icon URL.
								item.category2 = parser.getAttributeValue(null, "category");
								item.summary = parser.getAttributeValue(null, "icon");
								item.title = title;
								item.provider = parser.getAttributeValue(null, "provider");

								String s = parser.getAttributeValue(null, "score");
								if (s != null) {
									try {
										item.score = Integer.parseInt(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}

								// priority, order and weight start at -1, so a missing or
								// unparsable price1, price2 or rate stays -1.
								item.priority = -1;
								s = parser.getAttributeValue(null, "price1");
								if (s != null) {
									try {
										item.priority = Integer.parseInt(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}
								item.order = -1;
								s = parser.getAttributeValue(null, "price2");
								if (s != null) {
									try {
										item.order = Integer.parseInt(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}
								item.weight = -1;
								s = parser.getAttributeValue(null, "rate");
								if (s != null) {
									try {
										item.weight = Float.parseFloat(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}

								list.add(item);
							}

						} else if ("app".equalsIgnoreCase(name)) {

							String id = parser.getAttributeValue(null, "id");
							String title = parser.getAttributeValue(null, "title");
							if (id != null && title != null) {
								list = results[2];
								AppItem item = new AppItem();
								item.id = id;
								item.icon = parser.getAttributeValue(null, "icon");
								item.title = title;
								item.provider = parser.getAttributeValue(null, "provider");
								String s = parser.getAttributeValue(null, "version");
								if (s != null) {
									try {
										item.version = Integer.parseInt(s);
									} catch (NumberFormatException e) { /* ignore */ }
								}
								list.add(item);
							}

						}
						break;
					}
					}
					eventType = parser.next();
				}

			} catch (Exception e) {
				// A parse error discards the items this attempt added, so a retry in fetch starts
				// from the same lists.
				errCode = -4;
				for (int k = 0; k < results.length; k++) {
					results[k].subList(sizes[k], results[k].size()).clear();
				}
			}
		}
		return errCode;
	}

	private Context getContext() {
		return contextRef == null ? null : (Context) contextRef.get();
	}

	private void setContext(Context context) {
		if (context == null) {
			contextRef = null;
		} else {
			// Prefers the application context, which outlives any screen, and falls back to the
			// given context if none is returned.
			Context appContext = context.getApplicationContext();
			if (appContext == null) {
				contextRef = new WeakReference(context);
			} else {
				contextRef = new WeakReference(appContext);
			}
		}
	}

	private void setListener(MarketLoadListener listener) {
		if (listener == null) {
			listenerRef = null;
		} else {
			listenerRef = new WeakReference(listener);
		}
	}
	private MarketLoadListener getListener() {
		return listenerRef == null ? null : (MarketLoadListener) listenerRef.get();
	}

	protected Integer fetch(String... params) {
		Context context = getContext();
		// Returns -1 before any work when the context has been collected.
		if (context == null) return -1;

		// The saved goods are loaded first so their categories are available for the myg
		// parameters below.
		MarketManager.getMyGoods().load(context);

		boolean isNetActive = NetworkUtils.isNetworkConnected(context);

		if (!isNetActive) return -2;

		int errCode = -3;

		// params[0] is the form body built by MarketLoader; saved categories a and b append
		// "&myg=a&myg=b".
		StringBuilder query = new StringBuilder(params[0]);

		Iterator iterator = MarketManager.getMyGoods().getCategories().iterator();
		while(iterator.hasNext()) {
			String category = (String) iterator.next();
			query.append("&myg=");
			query.append(category);
		}
		String data = query.toString();

		// up to five attempts, until a response has been parsed successfully
		for (int i = 0; i < 5 && errCode != 1; i++) {
			HttpURLConnection con = null;
			try {
				URL url = new URL("http://www.appstore.example/query/query_main.jsp");
				con = (HttpURLConnection) url.openConnection();
				con.setInstanceFollowRedirects(true);
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setDefaultUseCaches(false);
				con.setRequestProperty("Accept", "*/*");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("Cache-Control", "no-cache");
				OutputStream os = con.getOutputStream();
				os.write(data.getBytes());
				os.flush();
				os.close();
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				// readLine drops line breaks, so the XML reaches the parser as one line; its
				// result, 1 or -4, decides whether the loop goes on.
				errCode = parseResponse(sb.toString());
			} catch (Exception e) {
				// Any connection or I/O failure counts as -3 and leads to another attempt while
				// tries remain; the last attempt's code is returned.
				errCode = -3;
			} finally {
				if (con != null) con.disconnect();
			}
		}

		return errCode;
	}

	protected void deliver(Integer result) {
		MarketLoadListener listener = getListener();
		// With the listener collected nothing is delivered and loaded stays false, so the next
		// load queries again.
		if (listener != null) {
			// Negative codes go to onError; 1 marks the loader loaded before onLoaded, so later
			// MarketLoader.load calls replay the cached lists.
			if (result < 0) {
				listener.onError(result);
			} else {
				loader.loaded = true;
				listener.onLoaded(loader.notice, results);
			}
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		return fetch(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		deliver(result);
	}

}
