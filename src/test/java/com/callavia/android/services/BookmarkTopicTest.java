/*
 * Covers bookmark syncing between DbUtil and the server's lists, and push topic subscriptions. The
 * server groups bookmarks into lists by content type, and the tests expect "articles" for article,
 * "videos" for video and "html" for html. The topic tests register the device token first, because
 * an unknown token gets 404, and check how getSubscribedTopics reconciles the server's
 * subscriptions with the offered topics through Prefs' unsubscribe times.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.global.NotificationConfig;
import com.callavia.android.models.Topic;
import com.callavia.android.utilities.DbUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BookmarkTopicTest extends StubTest {

  private static Bookmark bookmark(String id, String type, boolean synced) {
    Bookmark b = new Bookmark();
    b.id = id;
    b.contentType = type;
    // Every row gets the same date.
    b.date = "2026-12-01T00:00:00";
    b.synced = synced;
    return b;
  }

  private static List<String> localIds() {
    List<String> ids = new ArrayList<>();
    for (Bookmark b : DbUtil.getBookmarks()) {
      // Each local row must be marked synced.
      assertTrue(b.id + " synced", b.synced);
      ids.add(b.id);
    }
    return ids;
  }

  private static String add(Bookmark b) throws Exception {
    Answer added = new Answer();
    APIService.addBookmark(b, added);
    // Gives the name of the server list that the bookmark went into.
    return added.json().getString("list");
  }

  @Test
  public void addBookmarkUsesTheTypesListAndMarksTheRowSynced() throws Exception {
    login("ann@example.com");
    Bookmark article = bookmark("a1", "article", false);
    // Saved locally as unsynced with no server call; addBookmark must then mark the row synced,
    // which localIds checks.
    DbUtil.saveBookmark(article, false);
    assertEquals("articles", add(article));
    assertEquals(Arrays.asList("a1"), localIds());
    assertEquals("html", add(bookmark("h1", "html", false)));
  }

  @Test
  public void removeBookmarkTakesItOffTheServerList() throws Exception {
    login("ann@example.com");
    Bookmark video = bookmark("a2", "video", false);
    DbUtil.saveBookmark(video, true);
    // With sync true, saveBookmark sends the bookmark; the test waits until no unsynced row is
    // left.
    await(() -> DbUtil.getUnsyncedBookmarks().isEmpty());

    DbUtil.deleteBookmark(video, true);
    // The removal has no handler, so the test waits for the "Bookmark Removed" log tag.
    await(() -> !ShadowLog.getLogsForTag("Bookmark Removed").isEmpty());
    assertTrue(DbUtil.getBookmarks().isEmpty());
    assertEquals("videos", add(video));
  }

  @Test
  public void updateBookmarksPushesThenMergesAndPrunesButKeepsRowsOfListsThatFailed() throws Exception {
    login("ann@example.com");
    // The server holds a3 and a2. Locally, a1 is unsynced and a6 is a synced collection row that
    // the server does not have.
    add(bookmark("a3", "article", true));
    add(bookmark("a2", "video", true));
    DbUtil.saveBookmark(bookmark("a1", "article", false), false);
    DbUtil.saveBookmark(bookmark("a6", "collection", true), false);

    Answer updated = new Answer();
    APIService.updateBookmarks(updated);
    // results names the server lists that were read.
    assertEquals("[\"articles\",\"videos\"]", updated.json().getJSONArray("results").toString());
    // a1 was pushed and kept, a3 and a2 were merged in, and a6 was dropped because it is marked
    // synced but no server list has it.
    assertEquals(Arrays.asList("a3", "a2", "a1"), localIds());
    // Merged rows take their title from the server.
    assertEquals("Tigers win the budget bowl", DbUtil.getBookmarks().get(0).title);

    Answer offline = new Answer();
    APIService.updateBookmarks(offline);
    // The base URL changes while the update is under way, so its later requests can fail; the
    // answer must still be a success, and all three rows must remain.
    goOffline();
    offline.json();
    assertEquals(Arrays.asList("a3", "a2", "a1"), localIds());
  }

  private static JSONArray topics(String action, String token, String topic) throws Exception {
    Answer answer = new Answer();
    APIService.subscribeUnSubscribeTopics(action, token, topic, answer);
    return answer.json().getJSONArray("topics");
  }

  @Test
  public void registeredDeviceSubscribesAndUnsubscribes() throws Exception {
    Answer unknown = new Answer();
    APIService.subscribeUnSubscribeTopics("subscribe", "device-1", "news", unknown);
    // A token that was never registered is refused with 404.
    assertEquals(404, unknown.failure());

    Answer registered = new Answer();
    APIService.registerADeviceToFirebase("device-1", registered);
    assertEquals("device-1", registered.json().getString("token"));
    // The answer lists the device's topics after the change.
    assertEquals("[{\"id\":\"news\"}]", topics("subscribe", "device-1", "news").toString());
    assertEquals(0, topics("unsubscribe", "device-1", "news").length());
  }

  private static void loadSubscribedTopics() throws Exception {
    Answer answer = new Answer();
    APIService.getSubscribedTopics("list_topics", Prefs.getFirebaseToken(), answer);
    answer.json();
  }

  @Test
  public void subscribedTopicNoLongerOfferedIsDroppedADayAfterItWentMissing() throws Exception {
    Prefs.setFirebaseToken("device-1");
    Answer registered = new Answer();
    APIService.registerADeviceToFirebase("device-1", registered);
    registered.json();
    topics("subscribe", "device-1", "news");
    topics("subscribe", "device-1", "weather");
    // The offered id is "NEWS" while the subscription is "news"; the assertions below expect them
    // to match regardless of case.
    List<Topic> offered = new Gson().fromJson("[{\"id\": \"NEWS\"}]", new TypeToken<List<Topic>>() {}.getType());
    NotificationConfig.INSTANCE.setNotificationTopics(offered);
    // A stale time for news, which must be cleared because news is still offered.
    Prefs.saveUnsubscribeTopicTime("news", 5);

    loadSubscribedTopics();
    // Both server subscriptions are recorded.
    assertEquals(2, NotificationConfig.INSTANCE.getSubscribedTopics().size());
    assertEquals(0, Prefs.getUnsubscribeTopicTime("news"));
    long marked = Prefs.getUnsubscribeTopicTime("weather");
    // weather is not offered, so its current time is saved as the moment it went missing.
    assertTrue(marked > 0);
    loadSubscribedTopics();
    // A second load keeps the first mark instead of restarting it.
    assertEquals(marked, Prefs.getUnsubscribeTopicTime("weather"));

    // Backdates the mark by 86400000 ms, one day, so the next load unsubscribes weather.
    Prefs.saveUnsubscribeTopicTime("weather", System.currentTimeMillis() - 86400000L);
    int logged = ShadowLog.getLogsForTag("response").size();
    loadSubscribedTopics();
    // That unsubscribe has no handler, so the test waits for a new "response" log entry.
    await(() -> ShadowLog.getLogsForTag("response").size() > logged);
    assertEquals(0, Prefs.getUnsubscribeTopicTime("weather"));
    // The server now lists only news.
    assertEquals("[{\"id\":\"news\"}]", topics("list_topics", "device-1", null).toString());
  }
}
