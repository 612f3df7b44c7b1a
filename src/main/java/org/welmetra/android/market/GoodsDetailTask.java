/*
 * Fetches the full details of one goods item in the background. requestDetails posts the query
 * string with up to five attempts, and parseDetail turns the XML reply into a fresh GoodsItem held
 * in detail. On the UI thread, onPostExecute stores a successful result in the shared results map
 * under its id and then reports to the listener. The context and listener are held only weakly, so
 * either may be gone before the request ends. Result codes are 1 for success, -1 for no context,
 * -2 for no network, -3 for a request failure and -4 for a parse failure.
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
import java.util.HashMap;

import org.welmetra.android.launcher.R;
import org.welmetra.android.util.NetworkUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class GoodsDetailTask extends AsyncTask<String,Integer,Integer> {

	private final String goodsId;
	private WeakReference contextRef;
	private WeakReference listenerRef;
	/**
	 * Written by parseDetail on the worker thread and read in onPostExecute on the UI thread after
	 * the task has finished.
	 */
	private GoodsItem detail;
	/**
	 * Cache owned by the caller; this task only adds the parsed item under its id on success.
	 */
	private final HashMap results;
	
	GoodsDetailTask(Context context, GoodsLoadCallback listener, String id, HashMap results) {
		goodsId = id;
		this.results = results;
		setContext(context);
		setListener(listener);
	}
	
	private int parseDetail(Resources res, String xml) {
		
		if (xml == null) return 1;

		// Parse the XML document to get the goods details
		try {
		
			// Prepare a new XML parser
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			XmlPullParser xmlParser = xmlFactory.newPullParser();
			xmlParser.setInput(new StringReader(xml));
			
			// Get the first event
			int eventType;
			eventType = xmlParser.getEventType();
			detail = new GoodsItem();
			detail.id = goodsId;
			
			// Walks every start tag. Each preview tag's url attribute is appended to images, while
			// goods tags set the single-valued fields, so a later goods tag overwrites an earlier
			// one.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				// Only consider start tags
				if (eventType == XmlPullParser.START_TAG) {
					
					String tagName = xmlParser.getName();
					
					if ("preview".equalsIgnoreCase(tagName)) {
						String str = xmlParser.getAttributeValue(null, "url");
						if (str != null) detail.images.add(str);
					}
					else if ("goods".equalsIgnoreCase(tagName)) {
						detail.category2 = xmlParser.getAttributeValue(null, "category");
						detail.summary = xmlParser.getAttributeValue(null, "icon");
						detail.title = xmlParser.getAttributeValue(null, "title");
						detail.provider = xmlParser.getAttributeValue(null, "provider");
						detail.email = xmlParser.getAttributeValue(null, "email");
						detail.phone = xmlParser.getAttributeValue(null, "phone");
						detail.webpage = xmlParser.getAttributeValue(null, "webpage");
						if (detail.webpage != null && detail.webpage.length() != 0
								&& !detail.webpage.startsWith("http://") && !detail.webpage.startsWith("https://")) {
							detail.webpage = "http://" + detail.webpage;
						}
						String ageFrom = xmlParser.getAttributeValue(null, "age_from");
						String ageTo = xmlParser.getAttributeValue(null, "age_to");
						// The age text is set only when both bounds are present and numeric; any
						// parse failure leaves age untouched.
						if (ageFrom != null && ageTo != null) {
							int ageFromInt, ageToInt;
							try {
								ageFromInt = Integer.parseInt(ageFrom);
								ageToInt = Integer.parseInt(ageTo);
								detail.age = ageRange(res, ageFromInt, ageToInt);
							} catch (Exception e) { }
						}
						detail.date = xmlParser.getAttributeValue(null, "date");
						detail.source = xmlParser.getAttributeValue(null, "payment");
						// Missing or non-numeric price1, price2 and rate values leave -1, which
						// the price checks in GoodsAdapter treat as absent.
						detail.priority = -1;
						String str = xmlParser.getAttributeValue(null, "price1");
						if (str != null) {
							try {
								detail.priority = Integer.parseInt(str);
							} catch (NumberFormatException e) { }
						}
						detail.order = -1;
						str = xmlParser.getAttributeValue(null, "price2");
						if (str != null) {
							try {
								detail.order = Integer.parseInt(str);
							} catch (NumberFormatException e) { }
						}
						detail.weight = -1;
						str = xmlParser.getAttributeValue(null, "rate");
						if (str != null) {
							try {
								detail.weight = Float.parseFloat(str);
							} catch (NumberFormatException e) { }
						}
						detail.asEmail = xmlParser.getAttributeValue(null, "as_email");
						detail.asPhone = xmlParser.getAttributeValue(null, "as_phone");
						detail.asWebpage = xmlParser.getAttributeValue(null, "as_webpage");
						if (detail.asWebpage != null && detail.asWebpage.length() != 0
								&& !detail.asWebpage.startsWith("http://") && !detail.asWebpage.startsWith("https://")) {
							detail.asWebpage = "http://" + detail.asWebpage;
						}
						detail.category = xmlParser.getAttributeValue(null, "video");
						if (detail.category != null && detail.category.length() != 0
								&& !detail.category.startsWith("http://") && !detail.category.startsWith("https://")) {
							detail.category = "http://" + detail.category;
						}
						detail.brochure = xmlParser.getAttributeValue(null, "brochure");
						if (detail.brochure != null && detail.brochure.length() != 0
								&& !detail.brochure.startsWith("http://") && !detail.brochure.startsWith("https://")) {
							detail.brochure = "http://" + detail.brochure;
						}
						detail.description = xmlParser.getAttributeValue(null, "description");
					}
					
				}
				
				// Get the next parsing event
				eventType = xmlParser.next();
				
			}
			
			return 1;
			
		} catch (Exception e) {
			// Input data is not valid
			return -4;
		}
	}
	
	private Context getContext() {
    	return (contextRef == null) ? null : (Context)contextRef.get();
    }
	
	/**
	 * Picks one of four age strings. Both bounds negative means all ages, only a lower bound uses
	 * format1, only an upper bound uses format2, and both bounds use format3. For example, from 8
	 * and to -1 gives format1 filled with 8.
	 */
	private String ageRange(Resources res, int from, int to) {
		String ageRange;
		if (from < 0) {
			if (to < 0) {
				ageRange = res.getString(R.string.builtin_market_age_all);
			} else {
				ageRange = res.getString(R.string.builtin_market_age_format2, to);
			}
		}
		else if (to < 0) {
			if (from < 0) {
				ageRange = res.getString(R.string.builtin_market_age_all);
			} else {
				ageRange = res.getString(R.string.builtin_market_age_format1, from);
			}
		}
		else {
			ageRange = res.getString(R.string.builtin_market_age_format3, from, to);
		}
		return ageRange;
	}
	
	/**
	 * Keeps the application context when one exists rather than the given context. A null context
	 * leaves the reference null, and requestDetails then returns -1.
	 */
	private void setContext(Context context) {
		if (context == null) {
			contextRef = null;
			return;
		}
		Context appContext = context.getApplicationContext();
		if (appContext == null)
			contextRef = new WeakReference(context);
		else
			contextRef = new WeakReference(appContext);
	}
	
	private void setListener(GoodsLoadCallback listener) {
		if (listener == null)
			listenerRef = null;
		else
			listenerRef = new WeakReference(listener);
	}
	
	private GoodsLoadCallback getListener() {
		return (listenerRef == null) ? null : (GoodsLoadCallback)listenerRef.get();
	}
	
	/**
	 * Runs on the worker thread. A missing context or lost connectivity returns at once without
	 * retrying. Otherwise each attempt that does not end in 1, whether from an exception (-3) or a
	 * parse error (-4), is repeated until five attempts have been made, and the last state is
	 * returned.
	 */
	protected Integer requestDetails(String... params) {
		
		// Check the network connectivity
		Context context = getContext();
		if (context == null) return -1;
		Resources res = context.getResources();
		if (!NetworkUtils.isNetworkConnected(context)) return -2;
		
		HttpURLConnection conn;
		BufferedReader reader;
		StringBuilder responses;
		String response;
		OutputStream os;
		int tries = 0, reqState = 1;
		
		do {
			
			// Prepare a new connection to server
			conn = null;
			try {
				final URL url = new URL("http://www.goodsstore.example/query/details_goods.jsp");
				conn = (HttpURLConnection)url.openConnection();
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
			
				// Set the request header properties
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Cache-Control", "no-cache");
			
				// Set the request body about the query parameters
				os = conn.getOutputStream();
				// The query string is sent as is, encoded with the platform default charset, to
				// match the form content type set above.
				os.write(params[0].getBytes());
				os.flush();
				os.close();

				// Now, retrieve the result from server
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				responses = new StringBuilder();
				// readLine drops line breaks, so the reply is parsed as one joined string.
				while ((response = reader.readLine()) != null) {
					responses.append(response);
				}
				reader.close();
			
				// Parse the result and then make deliver
				reqState = parseDetail(res, responses.toString());

			} catch (Exception e) {
				// There is a problem on processing
				reqState = -3;
			} finally {
				// Clear the connection to server
				if (conn != null) conn.disconnect();
			}

			if (reqState != 1) ++tries; else break;
			
		} while (tries < 5);
		
		return reqState;
	}
	
	/**
	 * Negative states go to onLoadError; any other state passes the current detail to onLoaded.
	 * Nothing is reported once the listener has been collected.
	 */
	protected void deliverResult(Integer reqState) {
		final GoodsLoadCallback listener = getListener();
		if (listener == null) return;
		if (reqState < 0) {
			listener.onLoadError(reqState);
		} else {
			listener.onLoaded(detail);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		return requestDetails(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Process the goods details
		if (result == 1 && detail != null) results.put(detail.id, detail);
		// The cache is filled before the listener is told, so a listener reading results in
		// onLoaded already finds the new item.
		deliverResult(result);
	}
	
}
