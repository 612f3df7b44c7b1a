/*
 * Background thread that asks an update server for the latest version and stores the answer in
 * default shared preferences. It posts the SDK level and the upper-cased network country code as a
 * form body, reads the reply as XML, and looks for a version element carrying code, name, url,
 * base, size and checksum attributes. It makes up to five attempts and stops after the first one
 * that stores a complete entry. It returns at once without a network connection and reports
 * nothing back, so readers of those preferences see either the new values or the old ones.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class VersionChecker extends Thread {

  private final Context context;

  VersionChecker(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    if (NetworkUtils.isNetworkConnected(context) == false) {
      return;
    }

    // getSystemService can return null where telephony is unavailable, leaving the country code
    // empty.
    TelephonyManager manager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    String simCountry = "";

    if (manager != null) {
      simCountry = manager.getNetworkCountryIso();
    }

    // getNetworkCountryIso may return null; from here on the code is never null, e.g. "de" becomes
    // "DE".
    simCountry = simCountry == null ? "" : simCountry;
    simCountry = simCountry.toUpperCase();

    for (int i = 0; i < 5; ++i) {
      boolean success = false;
      HttpURLConnection urlconnection = null;

      try {
        URL actURL;

        // The endpoint depends on FeatureFlags.isSupported().
        if (FeatureFlags.isSupported() == true) {
          actURL = new URL("https://www.updates.example/version/china/version2.jsp");
        } else {
          actURL = new URL("https://www.updates.example/version/version2.jsp");
        }

        urlconnection = (HttpURLConnection)actURL.openConnection();

        urlconnection.setInstanceFollowRedirects(true);
        urlconnection.setRequestMethod("POST");
        urlconnection.setDoOutput(true);
        urlconnection.setUseCaches(false);
        urlconnection.setDefaultUseCaches(false);
        urlconnection.setRequestProperty("Accept", "*/*");
        urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlconnection.setRequestProperty("Cache-Control", "no-cache");

        int sdk = Build.VERSION.SDK_INT;
        OutputStream opStream = urlconnection.getOutputStream();
        // E.g. SDK 19 with country "FR" posts "sdk=19&cou=FR"; neither value is URL-encoded.
        String params = "sdk=" + sdk + "&cou=" + simCountry;
        opStream.write(params.getBytes());

        opStream.flush();
        opStream.close();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String line;

        // readLine strips line endings, so the reply is joined with no separators before parsing.
        while ((line = reader.readLine()) != null) {
           builder.append(line);
        }

        reader.close();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(builder.toString()));
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG) {
            if ("version".equalsIgnoreCase(xpp.getName()) == true) {
              String code = xpp.getAttributeValue(null, "code");
              String versionName = xpp.getAttributeValue(null, "name");
              String url = xpp.getAttributeValue(null, "url");
              String baseFolder = xpp.getAttributeValue(null, "base");
              String size = xpp.getAttributeValue(null, "size");
              String checksum = xpp.getAttributeValue(null, "checksum");

              // An element lacking any of the six attributes is skipped. A non-numeric code or
              // size throws before anything is written, so a partial entry is never stored.
              if (code != null && versionName != null && url != null && baseFolder != null && size != null && checksum != null) {
                try {
                  int codeNo = Integer.parseInt(code);
                  int sizeNo = Integer.parseInt(size);
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                  editor.putInt("preferences_version_code", codeNo);
                  editor.putString("preferences_version_name", versionName);
                  editor.putString("preferences_version_url", url);
                  editor.putString("preferences_version_base", baseFolder);
                  editor.putInt("preferences_version_size", sizeNo);
                  editor.putString("preferences_version_checksum", checksum);
                  // commit blocks until written, which happens on this background thread rather
                  // than the UI thread.
                  editor.commit();
                  success = true;
                } catch (NumberFormatException e) {
                }
              }
            }

          }

          // Parsing continues after a match, so when several complete version elements appear, the
          // last one's values remain.
          eventType = xpp.next();
        }

      } catch (Exception ex) {
        // something failed, just do nothing
      } finally {
        if (urlconnection != null) {
          urlconnection.disconnect();
        }
      }

      // Any failure, including a reply without a usable element, goes straight to the next of the
      // five attempts with no delay.
      if (success == true) {
        break;
      }
    }
  }

}
