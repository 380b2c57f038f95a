/*
 * Checks the content calls against the stub's content.json: an article and its related content,
 * search, For You, author assets and profile, app versions, e-edition data and the live schedule
 * feed. The expected id lists give the order in which the stub returns results for that data.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.db.Prefs;
import com.callavia.android.models.AlertBanner;
import com.callavia.android.models.Article;
import com.callavia.android.utilities.Configuration;
import com.callavia.stub.WebserviceStub;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentTest extends StubTest {

  /**
   * Gathers the result ids in the answer's order.
   */
  private static List<String> ids(JSONObject answer) throws Exception {
    List<String> ids = new ArrayList<>();
    JSONArray results = answer.getJSONArray("results");
    for (int i = 0; i < results.length(); i++) {
      ids.add(results.getJSONObject(i).getString("id"));
    }
    return ids;
  }

  @Test
  public void relatedContentOfAnArticleUsesItsTagsWithoutSpaces() throws Exception {
    Answer asset = new Answer();
    APIService.getArticle("a1", asset);
    assertEquals("Council approves new budget", asset.json().getString("title"));

    Article article = new Gson().fromJson(asset.json().toString(), Article.class);
    article.getSectionTags().add("local news");
    Answer related = new Answer();
    APIService.getRelatedContent(article, related);
    // With the article's tags the results narrow to four ids.
    assertEquals(Arrays.asList("a5", "a4", "a3", "a1"), ids(related.json()));

    Answer untagged = new Answer();
    // Gson fills "{}" through Article's no-arg constructor, so sectionTags keeps its empty initial
    // list; with no tags, all six assets come back.
    APIService.getRelatedContent(new Gson().fromJson("{}", Article.class), untagged);
    assertEquals(Arrays.asList("a5", "a4", "a3", "a2", "a1", "a6"), ids(untagged.json()));
  }

  @Test
  public void searchTakes25AndLeavesOutTheEEdition() throws Exception {
    RequestParams params = new RequestParams();
    params.put("t", "article");
    params.put("l", "1");
    Answer found = new Answer();
    APIService.search(params, found);
    // Only a3 and a1 come back for type article with these params.
    assertEquals(Arrays.asList("a3", "a1"), ids(found.json()));
  }

  @Test
  public void forYouRecommendsOnlyTheSavedSections() throws Exception {
    Answer sports = new Answer();
    APIService.getForYouItem("sports", 1, 5, sports);
    // The section "sports" with arguments 1 and 5 gives a6 and recommend false.
    assertEquals(Arrays.asList("a6"), ids(sports.json()));
    assertFalse(sports.json().getBoolean("recommend"));

    Prefs.setForYouSections(Arrays.asList("sports", "news"));
    Answer recommended = new Answer();
    APIService.getForYouItem("recommended", 0, 2, recommended);
    // The saved sections drive "recommended": arguments 0 and 2 give two ids out of a total of
    // four, with recommend true.
    assertEquals(Arrays.asList("a5", "a3"), ids(recommended.json()));
    assertEquals(4, recommended.json().getInt("total"));
    assertTrue(recommended.json().getBoolean("recommend"));
  }

  @Test
  public void authorAssetsAndProfile() throws Exception {
    Answer assets = new Answer();
    APIService.getAssetsForAuthor("u11", assets);
    assertEquals(Arrays.asList("a3", "a6", "h1"), ids(assets.json()));

    Answer profile = new Answer();
    APIService.getUPublicUserInfo("u11", profile);
    assertEquals("Sam Sports", profile.json().getString("screen_name"));
  }

  @Test
  public void appProfileVersions() throws Exception {
    Answer versions = new Answer();
    APIService.getAppManVersions(versions);
    assertEquals("9.11.0", versions.json().getJSONArray("versions").getJSONObject(0).getString("version"));
  }

  @Test
  public void eEditionPublicationsEditionsPagesAndPdf() throws Exception {
    Answer publications = new Answer();
    APIService.getListPublications(publications);
    // Publications and editions come back as arrays, so result() is cast instead of calling
    // json().
    assertEquals(2, ((JSONArray) publications.result()).length());

    Answer editions = new Answer();
    APIService.getListEditions("Daily Times", editions);
    assertEquals("e2", ((JSONArray) editions.result()).getJSONObject(1).getString("id"));

    Answer pages = new Answer();
    APIService.getPageList("e2", pages);
    assertEquals(2, pages.json().getJSONArray("pages").length());

    Answer page = new Answer();
    APIService.getPageData("p3", page);
    assertEquals("e3", page.json().getString("edition_id"));

    Answer pdf = new Answer();
    APIService.getPDFData("e2", pdf);
    assertEquals(2, pdf.json().getInt("pages"));

    goOffline();
    Answer offline = new Answer();
    APIService.getListEditions("Daily Times", offline);
    // With no connection, the editions call fails with status 0.
    assertEquals(0, offline.failure());
  }

  @Test
  public void liveScheduleFillsTheBannerAndFinishesOnceOnlineOrOffline() throws Exception {
    AlertBanner banner = new AlertBanner();
    // The banner's feed points at the stub's FEED path.
    banner.feed = stub.baseUrl() + WebserviceStub.FEED;
    Configuration.setAlertBanner(banner);
    AtomicInteger finished = new AtomicInteger();
    JsonHttpResponseHandler counting = new JsonHttpResponseHandler() {
      @Override
      public void onFinish() {
        // Counts onFinish calls, so a second call would show.
        finished.incrementAndGet();
      }
    };
    APIService.loadLiveVideoSchedule(counting);
    await(() -> finished.get() > 0);
    // Idles about 300 ms longer so that any extra onFinish call is counted.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // onFinish ran exactly once, and the banner got both schedule entries.
    assertEquals(1, finished.get());
    assertEquals(2, banner.scheduleList.size());
    assertEquals("Evening Report", banner.scheduleList.get(1).title);
    // Points the feed at a closed port; the call must still finish, raising the count to two.
    banner.feed = goOffline() + WebserviceStub.FEED;
    APIService.loadLiveVideoSchedule(counting);
    await(() -> finished.get() == 2);
  }
}
