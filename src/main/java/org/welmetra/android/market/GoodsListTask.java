/*
 * Downloads the whole goods catalogue in the background and sorts it into collections shared with
 * GoodsManager. requestGoods loads the MyGoodsStore from MarketManager, checks connectivity, and
 * posts the query with up to five attempts. parseGoods then rebuilds the id map, the full list and
 * six category lists from the XML reply. On the UI thread, deliverResult marks the owner as loaded
 * and notifies the LoadListener, or passes on the negative error code.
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
import java.util.Collections;
import java.util.HashMap;

import org.welmetra.android.util.NetworkUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class GoodsListTask extends AsyncTask<String,Integer,Integer> {

	/**
	 * Only its loaded flag is touched, and only on success.
	 */
	final GoodsManager owner;
	private final HashMap goodsById;
	private final ArrayList allGoods;
	/**
	 * Six lists indexed as in GoodsManager.getCategory; parseGoods writes to indexes 0 through 5.
	 */
	private final ArrayList[] goodsByCategory;
	
	private WeakReference contextRef;
	private WeakReference listenerRef;
	
	GoodsListTask(GoodsManager owner, Context context, LoadListener listener,
			HashMap goodsById, ArrayList allGoods, ArrayList[] goodsByCategory) {
		this.owner = owner;
		this.goodsById = goodsById;
		this.allGoods = allGoods;
		this.goodsByCategory = goodsByCategory;
		setContext(context);
		setListener(listener);
	}
	
	private int parseGoods(String xml) {
		
		if (xml == null) return 1;

		// Parse the XML document to get the goods details
		try {
		
			final MyGoodsStore myGoods = MarketManager.getMyGoods();
			// All shared collections are emptied first, so a successful parse replaces the
			// previous catalogue rather than adding to it. An exception midway leaves them partly
			// filled.
			goodsById.clear();
			allGoods.clear();
			for (ArrayList list : goodsByCategory)
				list.clear();
			
			// Prepare a new XML parser
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			XmlPullParser xmlParser = xmlFactory.newPullParser();
			xmlParser.setInput(new StringReader(xml));
			
			// Get the first event
			int eventType;
			eventType = xmlParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				// Only consider start tags
				if (eventType == XmlPullParser.START_TAG) {
					
					String tagName = xmlParser.getName();
					
					if ("goods".equalsIgnoreCase(tagName)) {
						String id = xmlParser.getAttributeValue(null, "id");
						String title = xmlParser.getAttributeValue(null, "title");
						// Goods tags lacking an id or title are skipped entirely. A duplicate id
						// replaces the earlier map entry, but both items stay in the lists.
						if (id != null && title != null) {
							GoodsItem details = new GoodsItem();
							details.id = id;
							details.model = xmlParser.getAttributeValue(null, "model");
							details.category2 = xmlParser.getAttributeValue(null, "category");
							details.summary = xmlParser.getAttributeValue(null, "icon");
							details.title = title;
							details.provider = xmlParser.getAttributeValue(null, "provider");
							String str = xmlParser.getAttributeValue(null, "score");
							if (str != null)
								try { details.score = Integer.parseInt(str); } catch (NumberFormatException e) { }
							// posting and block are true only for the value 1; other numbers or
							// unparsable text leave them false.
							str = xmlParser.getAttributeValue(null, "posting");
							if (str != null)
								try { details.posting = Integer.parseInt(str) == 1; } catch (NumberFormatException e) { }
							str = xmlParser.getAttributeValue(null, "block");
							if (str != null)
								try { details.block = Integer.parseInt(str) == 1; } catch (NumberFormatException e) { }
							// price1, price2 and rate default to -1 when absent or non-numeric.
							details.priority = -1;
							str = xmlParser.getAttributeValue(null, "price1");
							if (str != null)
								try { details.priority = Integer.parseInt(str); } catch (NumberFormatException e) { }
							details.order = -1;
							str = xmlParser.getAttributeValue(null, "price2");
							if (str != null)
								try { details.order = Integer.parseInt(str); } catch (NumberFormatException e) { }
							details.weight = -1;
							str = xmlParser.getAttributeValue(null, "rate");
							if (str != null)
								try { details.weight = Float.parseFloat(str); } catch (NumberFormatException e) { }
							goodsById.put(id, details);
							allGoods.add(details);
							// flagged records whether MyGoodsStore reports this id, using the
							// store loaded at the start of requestGoods.
							details.flagged = myGoods.containsId(id);
							// Lists 0 and 1 receive every item. The category attribute then adds
							// it to at most one of lists 2 to 5; for example, robot or peripheral
							// go to list 3. Unknown or missing categories stay only in lists 0 and
							// 1.
							goodsByCategory[0].add(details);
							goodsByCategory[1].add(details);
							if ("package".equals(details.category2))
								goodsByCategory[2].add(details);
							else if ("robot".equals(details.category2)
									|| "peripheral".equals(details.category2))
								goodsByCategory[3].add(details);
							else if ("book".equals(details.category2)
									|| "card".equals(details.category2)
									|| "board".equals(details.category2))
								goodsByCategory[4].add(details);
							else if ("etc".equals(details.category2))
								goodsByCategory[5].add(details);
						}
					}
					
				}
				
				// Get the next parsing event
				eventType = xmlParser.next();
				
			}
			// allGoods is sorted by title with the shared collator, and list 1 by descending
			// score; the other category lists keep document order.
			Collections.sort(allGoods, GoodsManager.TITLE_COMPARATOR);
			Collections.sort(goodsByCategory[1], GoodsManager.SCORE_COMPARATOR);
			return 1;
			
		} catch (Exception e) {
			// Input data is not valid
			return -4;
		}
    }
	
	private Context getContext() {
    	return (contextRef == null) ? null : (Context)contextRef.get();
    }
	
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
	
	private void setListener(LoadListener listener) {
		if (listener == null)
			listenerRef = null;
		else
			listenerRef = new WeakReference(listener);
	}
	
	private LoadListener getListener() {
		return (listenerRef == null) ? null : (LoadListener)listenerRef.get();
	}
    
    /**
     * Runs on the worker thread. MyGoodsStore is loaded before the connectivity check so its flags
     * are ready for parseGoods. No context returns -1 and no connectivity returns -2 without
     * retrying, while -3 and -4 results are retried for up to five attempts.
     */
    protected Integer requestGoods(String... params) {
		
		final Context context = getContext();
		if (context == null) return -1;
		MarketManager.getMyGoods().load(context);
		// Check the network connectivity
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
				final URL url = new URL("http://www.goodsstore.example/query/query_goods.jsp");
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
				// The body is the prepared query string, encoded with the platform default
				// charset.
				os.write(params[0].getBytes());
				os.flush();
				os.close();

				// Now, retrieve the result from server
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				responses = new StringBuilder();
				// Line breaks are dropped while the reply is joined.
				while ((response = reader.readLine()) != null) {
					responses.append(response);
				}
				reader.close();
			
				// Parse the result and then make deliver
				reqState = parseGoods(responses.toString());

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
	 * loaded is set only when a listener is still reachable and the state is not negative. If the
	 * listener was collected, a later GoodsManager.load fetches the catalogue again.
	 */
	protected void deliverResult(Integer reqState) {
		final LoadListener listener = getListener();
		if (listener == null) return;
		if (reqState < 0) {
			listener.onLoadFailed(reqState);
		} else {
			owner.loaded = true;
			listener.onLoadFinished();
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		return requestGoods(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		deliverResult(result);
	}
	
}
