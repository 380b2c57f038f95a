/*
 * Checks the access calls against the stub webservice: the rules answer, entitlements, purchase
 * validation and video markers. Each test waits, by idling the main looper, for the single answer
 * that a call gives its handler.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavia.android.utilities.AccessControl;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;

public class AccessTest extends StubTest {

  @Test
  public void rulesOfTheApp() throws Exception {
    Answer rules = new Answer();
    APIService.getRules(rules);
    assertEquals(3, rules.json().getInt("free_views"));
  }

  /** Whether AccessControl granted access when the caller's handler ran. */
  private static boolean accessSeenByCaller() throws Exception {
    // seen[0] marks that the handler ran and seen[1] holds hasAccess at that moment; an array is
    // used because the anonymous class may only capture effectively final locals.
    boolean[] seen = new boolean[2];
    APIService.getUserEntitlements(new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int status, Header[] headers, JSONObject response) {
        seen[0] = true;
        seen[1] = AccessControl.hasAccess();
      }
    });
    await(() -> seen[0]);
    return seen[1];
  }

  @Test
  public void entitlementsReachAccessControlBeforeTheCaller() throws Exception {
    login("ann@example.com");
    // Before the grant there are no entitlements; after granting "digital" the caller must already
    // see access inside onSuccess, so AccessControl has to be filled before the caller's handler
    // runs.
    assertFalse(accessSeenByCaller());
    stub.grant("ann@example.com", "digital");
    assertTrue(accessSeenByCaller());
  }

  @Test
  public void purchaseIsNeverPaid() throws Exception {
    login("ann@example.com");
    Answer verified = new Answer();
    APIService.validatePurchase("monthly", "{\"orderId\": \"GPA.1\"}", verified);
    // The stub answers this purchase with valid false.
    assertFalse(verified.json().getBoolean("valid"));
  }

  @Test
  public void videoMarkerIsSavedForTheUser() throws Exception {
    login("ann@example.com");
    Answer saved = new Answer();
    APIService.setVideoMarker("a2", 95, saved);
    // json() waits for the success before the stub's stored marker is read.
    saved.json();
    assertEquals(Long.valueOf(95), stub.marker("ann@example.com", "a2"));
  }
}
