package com.callavia.android.utilities;

import android.util.Log;

import com.callavia.android.db.Prefs;

/**
 * The app's analytics. No analytics SDK is in this project: each call logs what it would send.
 */
public class AnalyticsCollector {
  private static final String TAG = "Analytics";

  public static void segmentIdentify() {
    Log.i(TAG, "identify " + Prefs.getUserName() + " as " + Prefs.getScreenName());
  }

  public static void sendChartBeatUserStatus() {
    String status = AccessControl.hasAccess() ? "subscriber" : Prefs.isLoggedIn() ? "registered" : "anonymous";
    Log.i(TAG, "user status " + status);
  }
}
