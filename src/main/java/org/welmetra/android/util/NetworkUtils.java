/*
 * Small connectivity helpers: one checks for an active connected network, the other opens a
 * settings screen.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
  public static boolean isNetworkConnected( Context context)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");

    // No connectivity service or no active network both count as not connected.
    if (cm == null) {
      return false;
    }
    NetworkInfo info = cm.getActiveNetworkInfo();
    if (info == null)
    {
      return false;
    }
    return info.isConnected();
  }

  // falls back to the general settings screen if the Wi-Fi one cannot be opened
  public static boolean openWifiSettings( Context context) {
    boolean ret = false;
    try {
      context.startActivity( new Intent("android.settings.WIFI_SETTINGS"));
      // Returns at once when the Wi-Fi screen starts, skipping the fallback.
      return true;
    }
    catch (Exception ex)
    {
      try {
        context.startActivity( new Intent("android.settings.SETTINGS"));
        ret = true;
      }
      catch (Exception ex2)
      {
      }
    }
    // False only when both activities failed to start.
    return ret;
  }
}
