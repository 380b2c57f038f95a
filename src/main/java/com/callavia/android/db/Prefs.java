/*
 * Keeps the session (auth token, user name, screen name), the push token, the chosen For You
 * sections, per-topic unsubscribe times and a continue-watching config in one private
 * SharedPreferences file named "callavia". Every accessor reaches that file through CallaviaApp's
 * stored instance, so none may run before the application's onCreate has set it. Writes use apply,
 * so a value is readable at once and reaches disk later.
 */
package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callavia.android.CallaviaApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings and session, kept in its SharedPreferences.
 */
public class Prefs {
  private static final String AUTH_TOKEN = "auth_token";
  private static final String USER_NAME = "user_name";
  private static final String SCREEN_NAME = "screen_name";
  private static final String FIREBASE_TOKEN = "firebase_token";
  private static final String FOR_YOU_SECTIONS = "for_you_sections";
  /**
   * Key prefix only: the topic id is appended, so each topic gets its own long entry, e.g.
   * "unsubscribe_topic_time_news".
   */
  private static final String UNSUBSCRIBE_TOPIC_TIME = "unsubscribe_topic_time_";
  private static final String CONTINUE_WATCHING = "continue_watching";

  public enum LogoutReason { AUTH_TOKEN_INVALID }

  private static SharedPreferences prefs() {
    return CallaviaApp.getInstance().getSharedPreferences("callavia", Context.MODE_PRIVATE);
  }

  /**
   * A stored empty string counts as logged out, the same as a missing token.
   */
  public static boolean isLoggedIn() {
    return !TextUtils.isEmpty(getAuthToken());
  }

  public static String getAuthToken() {
    return prefs().getString(AUTH_TOKEN, null);
  }

  public static void setAuthToken(String token) {
    prefs().edit().putString(AUTH_TOKEN, token).apply();
  }

  public static String getUserName() {
    return prefs().getString(USER_NAME, null);
  }

  public static void setUserName(String userName) {
    prefs().edit().putString(USER_NAME, userName).apply();
  }

  public static String getScreenName() {
    return prefs().getString(SCREEN_NAME, null);
  }

  public static void setScreenName(String screenName) {
    prefs().edit().putString(SCREEN_NAME, screenName).apply();
  }

  public static String getFirebaseToken() {
    return prefs().getString(FIREBASE_TOKEN, null);
  }

  public static void setFirebaseToken(String token) {
    prefs().edit().putString(FIREBASE_TOKEN, token).apply();
  }

  public static List<String> getForYouSections() {
    String sections = prefs().getString(FOR_YOU_SECTIONS, "");
    // A missing or empty value gives a new empty list rather than [""], which "".split(",") would
    // give; "sports,news" gives [sports, news]. The result is a fresh ArrayList, so callers may
    // change it.
    return sections.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sections.split(",")));
  }

  public static void setForYouSections(List<String> sections) {
    // An empty list is stored as "", which reads back as an empty list.
    prefs().edit().putString(FOR_YOU_SECTIONS, TextUtils.join(",", sections)).apply();
  }

  public static long getUnsubscribeTopicTime(String topicId) {
    // Gives 0 when no time was saved for the topic; the tests treat 0 as not marked.
    return prefs().getLong(UNSUBSCRIBE_TOPIC_TIME + topicId, 0);
  }

  public static void saveUnsubscribeTopicTime(String topicId, long time) {
    prefs().edit().putLong(UNSUBSCRIBE_TOPIC_TIME + topicId, time).apply();
  }

  public static void setContinueWatchingConfig(String config) {
    prefs().edit().putString(CONTINUE_WATCHING, config).apply();
  }

  public static void logout(LogoutReason reason) {
    // Removes only the three session keys; the push token, sections and topic times are kept.
    prefs().edit().remove(AUTH_TOKEN).remove(USER_NAME).remove(SCREEN_NAME).apply();
  }
}
