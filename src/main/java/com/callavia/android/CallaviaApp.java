package com.callavia.android;

import android.app.Application;

/**
 * The app's start. It keeps its instance so that Prefs and DbUtil reach a Context.
 */
public class CallaviaApp extends Application {
  private static CallaviaApp instance;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  public static CallaviaApp getInstance() {
    return instance;
  }
}
