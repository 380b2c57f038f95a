/*
 * Wraps the endpoints of one editorial webservice used by the app: articles and search, user
 * accounts, push-notification topics, access rules, e-edition pages, video markers and bookmarks.
 * Many methods only build a URL and form parameters, often adding the auth token kept in Prefs,
 * and pass the caller's handler straight to the client. Others wrap that handler so that a
 * response first updates local state (Prefs, NotificationConfig, AccessControl, or the bookmark
 * tables through DbUtil), or a failure is recorded with Crashlytics, and then forward to the
 * caller. Bookmark sync is the one multi-step flow. updateBookmarks uploads unsynced rows,
 * loadBookmarks then fetches the server's lists, and loadBookmarksLists fetches each list's
 * assets. A static counter shared by these steps decides when the next step starts and when the
 * merged result is written locally.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Article;
import com.callavia.android.models.Topic;
import com.callavia.android.utilities.AccessControl;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.DbUtil;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the CallaVia webservice. Every call builds its own client and URL and reports
 * back only through the handler it is given. Each URL carries API_KEY in the user-info part ahead
 * of the host, so the host string from Utility must not carry its own scheme.
 */
public class APIService {
  /**
   * Goes into the user-info part, before the @, of each request URL built here; by URL syntax the
   * text before the colon is the user name and the rest is the password.
   */
  private static final String API_KEY = "API_USER:API_SECRET";
  /**
   * Sent to the notification, profile-version and purchase endpoints, under the parameter names
   * profile, id and profile_id respectively.
   */
  private static final String APP_PROFILE_ID = "YOUR_APP_PROFILE_ID";

  /**
   * Countdown of outstanding requests during bookmark sync. updateBookmarks sets it to the number
   * of uploads, and loadBookmarks later overwrites it with the number of lists. Each finished
   * request decrements it, and the callback that brings it to zero starts the next phase.
   */
  private static int itemsLoading;
  private static boolean firstWeatherLoaded;


  /**
   * Each client carries the API version header 3.0 and a fixed user agent, so a header added here
   * reaches every method that calls getClient.
   */
  private static AsyncHttpClient getClient() {
    AsyncHttpClient client = new AsyncHttpClient();
    client.addHeader("X-Callavia-Now-API-Version", "3.0");
    // Formats to BLOXNX/9.11.0 (com.example.newsapp); Android), with both values fixed as literals
    // here.
    client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.11.0", "com.example.newsapp"));
    return client;
  }

  /**
   * Fetches one article with app_content=true and hands the raw response to the caller. articleID
   * is concatenated into the query string without encoding, so it must already be URL-safe.
   */
  public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?";
    requestURL += "id=" + articleID + "&app_content=true";

    Log.i("URL-->", requestURL);
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, responseHandler);


  }

  /**
   * Asks the search endpoint for up to 9 recommended items of the listed types, filtered to the
   * article's section tags when it has any.
   */
  public static void getRelatedContent(Article article, JsonHttpResponseHandler responseHandler) {


    StringBuilder builder = new StringBuilder();
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";

    RequestParams params = new RequestParams();
    params.put("l", "9");
    params.put("recommend", "true");
    params.put("t", "article,video,audio,collection");

    // With no section tags, no c[] parameter is sent and the search is not filtered by section.
    if (!article.getSectionTags().isEmpty()) {
      for (String tag : article.getSectionTags()) {
        // Tags containing a space are dropped, so the tags news, local news and sports give
        // news,sports. If every tag has a space, c[] is sent as an empty string.
        if (!tag.contains(" ")) {
          builder.append(tag);
          builder.append(",");
        }
      }
      String tags = builder.toString();
      // Removes the comma left after the last kept tag.
      if (tags.endsWith(",")) {
        tags = tags.substring(0, tags.length() - 1);
      }
      params.put("c[]", tags);

    }


    AsyncHttpClient client = getClient();
    client.get(requestURL, params, responseHandler);

  }

  /**
   * Writes l=25 and nsa=eedition into the caller's own params object, replacing any l the caller
   * put there, so the same object still carries these values after the call.
   */
  public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";

    params.put("l", "25");
    params.put("nsa", "eedition");

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, responseHandler);
  }

  /**
   * Requests the profile versions for APP_PROFILE_ID, logging object responses and recording
   * failures before forwarding them. Only the JSONObject success and failure callbacks are
   * forwarded, so a body that parses as an array or a plain string does not reach responseHandler.
   */
  public static void getAppManVersions(JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix()
            + "tncms/webservice/v1/app/profile_versions/?id=" + APP_PROFILE_ID;

    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("response", response.toString());
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.e("error", "profile");
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      // Overriding the getter to return false reports asynchronous mode to the library, whatever
      // setUseSynchronousMode was given.
      @Override
      public boolean getUseSynchronousMode() {
        return false;
      }
    });


  }

  /**
   * Registers the push token with the notification endpoint for APP_PROFILE_ID. The token is
   * appended without encoding, and a failure is recorded before the caller hears of it.
   */
  public static void registerADeviceToFirebase(String token, JsonHttpResponseHandler jsonHttpResponseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=register&token="
            + token + "&profile=" + APP_PROFILE_ID;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        jsonHttpResponseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        jsonHttpResponseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public boolean getUseSynchronousMode() {
        return false;
      }
    });

  }

  /**
   * Sends the action as given for one topic and token. getSubscribedTopics calls this with
   * unsubscribe and an empty default handler when it drops a topic the app no longer offers.
   */
  public static void subscribeUnSubscribeTopics(String action, String token, String topicId, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action+ "&token="
            + token + "&profile=" + APP_PROFILE_ID + "&topic="+topicId;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("response", response.toString());
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public boolean getUseSynchronousMode() {
        return false;
      }
    });

  }

  /**
   * Fetches the topics the server has on record for this token and copies each one into
   * NotificationConfig. For topics the app no longer offers, it starts or finishes the one-day
   * unsubscribe delay, and it then forwards the response.
   */
  public static void getSubscribedTopics(String action, String token, JsonHttpResponseHandler responseHandler) {

    // The current time in milliseconds is sent as timestamp, so calls made at different
    // milliseconds never share a URL.
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action+ "&token="
            + token + "&profile=" + APP_PROFILE_ID + "&timestamp="+System.currentTimeMillis();
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("topicsSubscribed", response.toString());
        try {
          // Throws JSONException when topics is absent. That exception is caught below, and the
          // caller is then never called back.
          JSONArray jsonArray = (JSONArray) response.get("topics");
          // The anonymous TypeToken subclass keeps the List<Topic> element type at runtime, so
          // Gson builds Topic objects instead of maps.
          List<Topic> subscribedTopics = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Topic>>(){}.getType());
          List<Topic> availableTopics = NotificationConfig.INSTANCE.getNotificationTopics();

          // Every server-side topic is added to NotificationConfig, whether or not it is still
          // offered. The loop below only decides whether the topic gets the unsubscribe countdown.
          for (Topic subscribedTopic: subscribedTopics) {
            NotificationConfig.INSTANCE.addSubscribedTopic(subscribedTopic);
            boolean isSubscribed = false;
            for (Topic topic : availableTopics) {
              // Ids match case-insensitively, so a server id News pairs with an offered news. A
              // match clears any pending unsubscribe time, which restarts the one-day wait if the
              // topic goes missing again.
              if(subscribedTopic.getId().equalsIgnoreCase(topic.getId())) {
                isSubscribed = true;
                Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), 0);
                break;
              }
            }
            // Example: a topic first found missing at 09:00 gets that time saved. A call at 15:00
            // finds a six-hour gap and does nothing. A call at 09:30 the next day finds 24.5
            // hours, clears the saved time and sends unsubscribe.
            if(!isSubscribed) {
              // The pending time is kept in Prefs across calls, so removal needs another call at
              // least a day (DateUtils.DAY_IN_MILLIS) after the topic first went missing. A
              // single call never both marks and removes a topic.
              long savedUnsubscribeTime = Prefs.getUnsubscribeTopicTime(subscribedTopic.getId());
              if(savedUnsubscribeTime > 0) {
                long diff = System.currentTimeMillis() - savedUnsubscribeTime;
                // unsubscribe once the topic has been unavailable for a day
                if(diff >= DateUtils.DAY_IN_MILLIS) {
                  Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), 0);
                  subscribeUnSubscribeTopics("unsubscribe", Prefs.getFirebaseToken(), subscribedTopic.getId(), new JsonHttpResponseHandler());
                }
              } else { //No unsubscribe time recorded for this topic yet
                Prefs.saveUnsubscribeTopicTime(subscribedTopic.getId(), System.currentTimeMillis());
              }
            }
          }

          // Runs after the loop, so the caller sees the response only once local topic state and
          // pending times are updated. The unsubscribe requests started in the loop are not waited
          // for.
          responseHandler.onSuccess(statusCode, headers, response);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public boolean getUseSynchronousMode() {
        return false;
      }
    });

  }

  /**
   * POSTs the credentials as user and password form fields to the authenticate endpoint. The
   * caller's handler gets the response as is, and nothing is stored here.
   */
  public static void authenticateUser(String user, String pass, JsonHttpResponseHandler jsonHttpResponseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/authenticate";

    RequestParams params = new RequestParams();
    params.put("user", user);
    params.put("password", pass);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);

  }

  /**
   * Check user status. If the auth token is invalid, log user out
   */
  public static void verifyUser(final JsonHttpResponseHandler handler) {
    // When not logged in, this returns at once without calling handler, so a caller waiting on it
    // hears nothing.
    if (!Prefs.isLoggedIn()) {
      return;
    }

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/check";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("check", response.toString());
        try {
          // A successful response without screen_name throws here, and the catch then logs the
          // user out just as a rejected token would.
          String screenName = response.getString("screen_name");
          Prefs.setScreenName(screenName);
          AnalyticsCollector.segmentIdentify();
          if(handler != null) {
            handler.onSuccess(statusCode, headers, response);
          }
        } catch (Exception e) {
          // The catch covers the whole block, so an exception from segmentIdentify or from
          // handler.onSuccess also leads to logout and to handler.onFailure. In the second case
          // this happens after onSuccess has already started.
          FirebaseCrashlytics.getInstance().recordException(e);
          e.printStackTrace();
          Prefs.logout(Prefs.LogoutReason.AUTH_TOKEN_INVALID);
          if(handler != null) {
            handler.onFailure(statusCode, headers, e, response);
          }
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
        // Only a failure that the server answered logs the user out. With no response at all
        // (offline, timed out) the token may still be valid, so the session stays.
        if (statusCode != 0) {
          Prefs.logout(Prefs.LogoutReason.AUTH_TOKEN_INVALID);
        }
        if(handler != null) {
          handler.onFailure(statusCode, headers, throwable, errorResponse);
        }
      }
    });

  }

  /**
   * Ends the session on the server using the stored token. It only logs or records the outcome: no
   * Prefs value is cleared here and no caller is told.
   */
  public static void logout() {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/logout";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    // Passing false turns off RFC 5179 compatibility mode, so a body that is not JSON arrives in
    // the String callbacks overridden here.
    client.get(requestURL, params, new JsonHttpResponseHandler(false) {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d("logout", responseString);

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();


      }
    });


  }

  /**
   * Uses the same authenticate endpoint as authenticateUser, but sends a single key field instead
   * of user and password.
   */
  public static void authenticateByCode(String key, JsonHttpResponseHandler jsonHttpResponseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/authenticate";

    RequestParams params = new RequestParams();
    params.put("key", key);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);


  }

  /**
   * Fetches the account for the stored auth token; the caller's handler gets the response
   * unchanged.
   */
  public static void getUser(JsonHttpResponseHandler jsonHttpResponseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);
  }

  /**
   * This method and changePassword post the stored auth token together with the new value. Neither
   * updates Prefs, so keeping any local copy current is left to the caller.
   */
  public static void changeScreenName(String newName, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_screen_name";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    params.put("screen_name", newName);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, responseHandler);
  }

  public static void changePassword(String newPassword, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/change_password";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    params.put("password", newPassword);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, responseHandler);
  }

  /**
   * Creates an account from email and password with return_auth=true. The response is passed on
   * unchanged, and nothing is stored here.
   */
  public static void createUser(String email, String password, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/create";

    RequestParams params = new RequestParams();
    params.put("email", email);
    params.put("password", password);
    params.put("return_auth", "true");

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, responseHandler);

  }

  /**
   * A GET with the address in the user field; the handler decides what to show once the request is
   * sent.
   */
  public static void sendLoginEmail(String email, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/send_instant_login_email";

    RequestParams params = new RequestParams();
    params.put("user", email);

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, responseHandler);
  }

  /**
   * Sends a purchase for server-side verification. It carries action verify, platform google, the
   * product id and payload supplied by the caller, and the user name and auth token from Prefs,
   * with the user name sent as user_email.
   */
  public static void validatePurchase(String sku, String payLoad, JsonHttpResponseHandler jsonHttpResponseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/purchase";

    RequestParams params = new RequestParams();

    params.put("action", "verify");
    params.put("profile_id", APP_PROFILE_ID);
    params.put("platform", "google");
    params.put("payload", payLoad);
    params.put("product_id", sku);
    params.put("user_email", Prefs.getUserName());
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);

  }

  /**
   * Loads the app access rules
   *
   * @param handler AsyncHttpClient handler
   */
  public static void getRules(final JsonHttpResponseHandler handler) {
    // The handler is passed through unchanged, so parsing and storing the rules is the caller's
    // job.
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/rules";
    RequestParams params = new RequestParams();
    params.put("type", "app");

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, handler);
  }

  /**
   * Gets the entitlements for the logged in User
   *
   * @param handler AsyncHttpClient Handler
   */
  public static void getUserEntitlements(final JsonHttpResponseHandler handler) {
    // handler is called on both paths without a null check, so it must not be null.
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/access/user";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        // Access is stored before the status is reported and before the caller runs, so both run
        // after AccessControl holds this response.
        AccessControl.setUserAccess(response);
        AnalyticsCollector.sendChartBeatUserStatus();
        handler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        handler.onFailure(statusCode, headers, throwable, errorResponse);

      }
    });

  }

  /**
   * Pages through search results for one section, with offset and limit sent as o and l.
   */
  public static void getForYouItem(String section, int offset, int limit, final JsonHttpResponseHandler responseHandler) {
    String sectionFilter = section;
    // The special section recommended, in any case, is replaced by the For You sections from Prefs
    // joined with commas. For example, news and sports give news,sports, and no saved sections
    // give an empty filter.
    if(sectionFilter.equalsIgnoreCase("recommended")) {
      StringBuilder builder = new StringBuilder();
      for (String filter : Prefs.getForYouSections()) {
        builder.append(filter);
        builder.append(",");
      }
      sectionFilter = builder.toString();
      if(sectionFilter.endsWith(",")) {
        sectionFilter = sectionFilter.substring(0, sectionFilter.length()-1);
      }
    }

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
    RequestParams params = new RequestParams();
    params.put("c[]", sectionFilter);
    params.put("l", limit);
    params.put("o", offset);

    // recommend=true is added only for that special section; any other section value goes out as
    // c[] unchanged.
    if(section.equalsIgnoreCase("recommended")) {
      params.put("recommend", "true");
    }
    params.put("t", "article,video,collection");

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, responseHandler);
  }


  /**
   * Lists publications for the app. On success only an array body reaches the caller, and failures
   * are forwarded only when the error body is an object.
   */
  public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/webservice/v1/eedition/list_publications/?app=true";
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Log.d("response", response.toString());
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  public static void getListEditions(String pubId, final JsonHttpResponseHandler responseHandler) {
    // Removes every & and space, so the pub id A & B becomes AB; an & left in place would start a
    // new query parameter.
    String publicationId = pubId.replace("&", "").replace(" ", "");

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/webservice/v1/eedition/list_editions/?pub_id="+publicationId;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Log.d("response", response.toString());
        responseHandler.onSuccess(statusCode, headers, response);
      }

      // Both failure overloads are forwarded, so the caller hears of an error whether its body
      // parses as an array or as an object.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  /**
   * Posts the asset id and a seconds value under the user's token; the handler gets the response
   * as is.
   */
  public static void setVideoMarker(String assetId, long seconds, JsonHttpResponseHandler jsonHttpResponseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/webservice/v1/video/set_marker/";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    params.put("asset_id", assetId);
    params.put("seconds", seconds);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);
  }

  /**
   * When logged in, fetches the user's recent markers and stores the whole response as a JSON
   * string in Prefs, replacing the previous value. A failure leaves the stored value unchanged.
   */
  private static void getRecentMarkers() {
    if (!Prefs.isLoggedIn()) {
      return;
    }

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/get_recent_markers";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        Log.d("continue_watching", response.toString());
        Prefs.setContinueWatchingConfig(response.toString());
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
      }
    });
  }

  /**
   * Fills the alert banner's scheduleList from its XML feed. The caller's handler is never given
   * the response: it only receives onFinish, once on either path, and then reads the result from
   * the banner.
   */
  public static void loadLiveVideoSchedule(final JsonHttpResponseHandler jsonHttpResponseHandler) {
    final AlertBanner banner = Configuration.getAlertBanner();
    // With no banner or no feed URL, nothing is requested and onFinish is never called.
    if (banner == null || banner.feed == null || banner.feed.isEmpty()) {
      return;
    }
    AsyncHttpClient client = getClient();
    // The feed URL is used as given rather than built from the service host, but the request still
    // carries the headers set in getClient.
    client.get(banner.feed, new JsonHttpResponseHandler(false) {

      // Parsing happens in parseResponse, so the schedule is written before the library reaches
      // its success callbacks. The body is decoded with the platform default charset, which is
      // UTF-8 on Android, and then converted from XML to JSON.
      @Override
      protected Object parseResponse(byte[] responseBody) {
        try {
          String xml = new String(responseBody);
          XmlToJson xmlToJson = new XmlToJson.Builder(xml).build();
          JSONObject jsonObject = xmlToJson.toJson();
          Log.d("videoSchedule", jsonObject.toString());

          JsonObject obj = new Gson().fromJson(jsonObject.toString(), JsonObject.class);
          // Expects channel, then schedule, then an instance array in the converted JSON. Any
          // other shape throws, the exception is caught, and scheduleList keeps its previous
          // value.
          JsonArray instances = obj.getAsJsonObject("channel").getAsJsonObject("schedule").getAsJsonArray("instance");
          Type listType = new TypeToken<ArrayList<AlertBanner.Schedule>>() {}.getType();
          banner.scheduleList = new Gson().fromJson(instances, listType);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Reached on both the parsed and the failed-parse path, so the caller is told once either
        // way.
        if (jsonHttpResponseHandler != null) {
          jsonHttpResponseHandler.onFinish();
        }
        // The returned value is what the library hands to this handler's own success callbacks.
        // None of them is overridden. Outside RFC 5179 mode a String goes to onSuccess(String);
        // in that mode it would go to onFailure(String) and the caller would hear onFinish twice.
        return "";
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
        if (jsonHttpResponseHandler != null) {
          jsonHttpResponseHandler.onFinish();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Routes a JSON failure body to the String overload with a null string, so both failure
        // forms record the error and notify the caller in the same way.
        onFailure(statusCode, headers, (String) null, throwable);
      }
    });
  }


  /**
   * getPageList, getPageData and getPDFData all wrap only the JSONObject callbacks and record
   * failures before forwarding them. getPDFData uses a tncms/eedition path without the
   * webservice/v1 prefix.
   */
  public static void getPageList(String editionId, final JsonHttpResponseHandler responseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/webservice/v1/eedition/list_pages/?edition_id="+editionId;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  public static void getPageData(String pageId, final JsonHttpResponseHandler responseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/webservice/v1/eedition/get_page/?page_id="+pageId;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  public static void getPDFData(String editionId, final JsonHttpResponseHandler responseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() +
            "tncms/eedition/mergepdf/?uuid="+editionId;
    AsyncHttpClient client = getClient();
    client.get(requestURL, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        responseHandler.onSuccess(statusCode, headers, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  /**
   * Adds one bookmark to the server list that matches its content type. When not logged in, it
   * returns without calling handler.
   */
  public static void addBookmark(final Bookmark bookmark, final JsonHttpResponseHandler handler) {
    if (!Prefs.isLoggedIn()) {
      return;
    }

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    // article becomes articles and video becomes videos, while html is sent unchanged.
    params.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
    params.put("app", "editorial");
    params.put("asset", bookmark.id);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Marks the local row synced first. The merge in loadBookmarks relies on this, because
        // there a synced row missing from the server lists is deleted.
        DbUtil.setBookmarkSynced(bookmark);
        Log.d("Bookmark Saved", bookmark.id);
        if(handler != null) {
          handler.onSuccess(statusCode, headers, response);
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
        if(handler != null) {
          handler.onFailure(statusCode, headers, throwable, errorResponse);
        }

      }
    });


  }

  /**
   * Uses the same list naming as addBookmark. The outcome is only logged or recorded, and nothing
   * changes locally here.
   */
  public static void removeBookmark(final Bookmark bookmark) {
    if (!Prefs.isLoggedIn()) {
      return;
    }

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    params.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
    params.put("app", "editorial");
    params.put("asset", bookmark.id);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("Bookmark Removed", bookmark.id);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();

      }
    });
  }

  /**
   * Syncs bookmarks in two phases: first it uploads every unsynced local bookmark, then it reloads
   * all server lists and merges them. When not logged in, it returns without calling handler.
   */
  public static void updateBookmarks(final JsonHttpResponseHandler handler) {
    if (!Prefs.isLoggedIn()) {
      return;
    }
    List<Bookmark> unsyncedBookmarks = DbUtil.getUnsyncedBookmarks();
    if (unsyncedBookmarks.isEmpty()) {
      loadBookmarks(handler);
    } else {
      // Example: 3 unsynced rows set the count to 3. Each upload callback, success or failure,
      // takes one off, and the one that reaches 0 starts loadBookmarks. Because failures count
      // too, one failed upload does not stop the reload.
      itemsLoading = unsyncedBookmarks.size();
      for (final Bookmark bookmark : unsyncedBookmarks) {
        addBookmark(bookmark, new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            itemsLoading--;
            if (itemsLoading == 0) {
              loadBookmarks(handler);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            itemsLoading--;
            if (itemsLoading == 0) {
              loadBookmarks(handler);
            }
          }
        });
      }

    }
  }

  /**
   * Fetches the ids of the user's bookmark lists, then each list's assets, and merges the combined
   * result into the local table. handler receives the get_lists response, not the assets.
   */
  private static void loadBookmarks(final JsonHttpResponseHandler handler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";

    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        Log.d("bookmark_lists", response.toString());

        try {
          JSONArray lists = response.getJSONArray("results");
          // Reuses the shared counter for this phase. With an empty results array, no list is
          // requested and handler is never called.
          itemsLoading = lists.length();
          final List<Bookmark> fullList = new ArrayList<>();
          // A one-element array lets the anonymous receivers set the flag from inside their
          // callback.
          final boolean[] listFailed = {false};
          for (int j = 0; j < itemsLoading; j++) {
            loadBookmarksLists(lists.getString(j), new BookmarkReceiver() {
              @Override
              public void onReceived(List<Bookmark> bookmarks) {
                itemsLoading--;
                // null means that list failed to load. It still counts down, and the flag stops
                // deletions in the merge below.
                if (bookmarks == null) {
                  listFailed[0] = true;
                } else {
                  fullList.addAll(bookmarks);
                }
                // Whichever list finishes last brings the count to 0 and runs the merge.
                if (itemsLoading == 0) {
                  //we loaded everything
                  for (Bookmark b : fullList) {
                    // Unknown ids are inserted and known ones are updated from the server copy.
                    // Example: list A returns x and y, list B holding z fails. x and y are saved
                    // or updated, and a synced local z survives because a list failed.
                    if (!DbUtil.isBookmarked(b.id)) {
                      DbUtil.saveBookmark(b, false);
                    } else {
                      DbUtil.updateBookmark(b);
                    }
                  }

                  // A local row on the merged server list is marked synced. A synced row absent
                  // from it is deleted, and removal uses Bookmark equality through contains().
                  // An unsynced row (its upload failed) stays for the next sync, and when a list
                  // failed to load, nothing is deleted.
                  for (Bookmark saved : DbUtil.getBookmarks()) {
                    if (!saved.synced && fullList.contains(saved)) {
                      DbUtil.setBookmarkSynced(saved);
                    }
                    if (saved.synced && !listFailed[0] && !fullList.contains(saved)) {
                      DbUtil.deleteBookmark(saved, false);
                    }

                  }

                  // The caller is told only after the merge has written the local table.
                  if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                  }
                }
              }
            });
          }

        } catch (Exception e) {
          // A response without a results array lands here; no list request follows and handler is
          // not called.
          e.printStackTrace();
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        if (handler != null) {
          handler.onFailure(statusCode, headers, throwable, errorResponse);
        }
      }

    });
  }

  /**
   * Fetches one list's assets and turns them into Bookmark objects marked synced. When not logged
   * in, it returns without calling receiver.
   */
  private static void loadBookmarksLists(String listId, final BookmarkReceiver receiver) {
    if (!Prefs.isLoggedIn()) {
      return;
    }
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";
    RequestParams params = new RequestParams();
    params.put("authtoken", Prefs.getAuthToken());
    params.put("list", listId);
    AsyncHttpClient client = getClient();
    client.post(requestURL, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.d("bookmark_assets", response.toString());
        try {
          JSONArray assets = response.getJSONArray("results");
          List<Bookmark> list = new ArrayList<>();
          for (int j = 0; j<assets.length(); j++) {
            JSONObject asset = assets.getJSONObject(j);
            // id, title, start_time and type are required. If any one is missing, the whole list
            // is reported as failed. preview_url and media.url are optional and stay unset when
            // null.
            Bookmark bookmark = new Bookmark();
            bookmark.id = asset.getString("id");
            bookmark.title = asset.getString("title");
            bookmark.date = asset.getString("start_time");
            bookmark.contentType = asset.getString("type");
            bookmark.synced = true;
            if(!asset.isNull("preview_url")) {
              bookmark.previewUrl = asset.getString("preview_url");
            }
            if(!asset.isNull("media")) {
              JSONObject media = asset.getJSONObject("media");
              if(!media.isNull("url")) {
                bookmark.mediaUrl = media.getString("url");
              }
            }
            list.add(bookmark);
          }
          receiver.onReceived(list);
        } catch (Exception e) {
          // The receiver is called exactly once per request, with null on any error, so the
          // caller's countdown still finishes.
          receiver.onReceived(null);
          e.printStackTrace();
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
        throwable.printStackTrace();
        receiver.onReceived(null);
      }

    });
  }

  /**
   * POSTs user=userId to fetch a public profile; the response goes to the caller unchanged.
   */
  public static void getUPublicUserInfo(String userId, JsonHttpResponseHandler jsonHttpResponseHandler) {
    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";

    RequestParams params = new RequestParams();
    params.put("user", userId);

    AsyncHttpClient client = getClient();
    client.post(requestURL, params, jsonHttpResponseHandler);

  }

  /**
   * Searches for up to 8 items by the given author id, which is sent as a.
   */
  public static void getAssetsForAuthor(String userId, JsonHttpResponseHandler responseHandler) {

    String requestURL = "https://" + API_KEY + "@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
    RequestParams params = new RequestParams();
    params.put("a", userId);
    params.put("l", 8);

    AsyncHttpClient client = getClient();
    client.get(requestURL, params, responseHandler);
  }

  /**
   * Gets one list's bookmarks, or null if that list failed to load.
   */
  private interface BookmarkReceiver {
    void onReceived(List<Bookmark> bookmarks);
  }


}
