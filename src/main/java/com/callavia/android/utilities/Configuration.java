/*
 * Holds the app's alert banner in a static field, null until setAlertBanner is called.
 */
package com.callavia.android.utilities;

import com.callavia.android.models.AlertBanner;

/**
 * The app's configuration.
 */
public class Configuration {
  private static AlertBanner alertBanner;

  public static AlertBanner getAlertBanner() {
    return alertBanner;
  }

  public static void setAlertBanner(AlertBanner banner) {
    alertBanner = banner;
  }
}
