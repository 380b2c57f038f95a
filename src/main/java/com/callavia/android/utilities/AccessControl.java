/*
 * Holds the entitlements array from the latest access answer in a static field; hasAccess is true
 * when that array is non-empty.
 */
package com.callavia.android.utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's entitlements, from the access/user answer.
 */
public class AccessControl {
  private static JSONArray entitlements = new JSONArray();

  public static void setUserAccess(JSONObject response) {
    JSONArray granted = response.optJSONArray("entitlements");
    // A missing or non-array "entitlements" value resets to an empty array, so earlier grants do
    // not survive.
    entitlements = granted != null ? granted : new JSONArray();
  }

  public static boolean hasAccess() {
    return entitlements.length() > 0;
  }
}
