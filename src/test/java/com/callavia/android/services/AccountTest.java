/*
 * Exercises the account calls: sign-up, password login, one-time login keys, session verification,
 * profile changes and logout. StubTest.login creates the user with the password "secret" and
 * stores the token and user name, so most tests start logged in. Failures are read as HTTP
 * statuses, with 0 when no connection could be made.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AccountTest extends StubTest {

  @Test
  public void createUserReturnsTokenAndRefusesBadOrTakenEmail() throws Exception {
    Answer created = new Answer();
    APIService.createUser("ann@example.com", "secret", created);
    assertNotNull(created.json().getString("authtoken"));

    Answer taken = new Answer();
    APIService.createUser("ann@example.com", "other", taken);
    // The same email a second time gives 409; an empty email gives 400.
    assertEquals(409, taken.failure());
    Answer empty = new Answer();
    APIService.createUser("", "secret", empty);
    assertEquals(400, empty.failure());
  }

  @Test
  public void authenticateUserChecksThePassword() throws Exception {
    login("ann@example.com");
    Answer ok = new Answer();
    APIService.authenticateUser("ann@example.com", "secret", ok);
    assertEquals("ann", ok.json().getString("screen_name"));
    assertNotNull(ok.json().getString("authtoken"));

    Answer wrong = new Answer();
    APIService.authenticateUser("ann@example.com", "guess", wrong);
    assertEquals(401, wrong.failure());
  }

  @Test
  public void instantLoginKeyWorksOnce() throws Exception {
    login("ann@example.com");
    Answer sent = new Answer();
    APIService.sendLoginEmail("ann@example.com", sent);
    sent.json();
    // loginKey gives the key that sendLoginEmail issued for this user.
    String key = stub.loginKey("ann@example.com");

    Answer first = new Answer();
    APIService.authenticateByCode(key, first);
    assertEquals("ann@example.com", first.json().getString("email"));
    Answer again = new Answer();
    APIService.authenticateByCode(key, again);
    // A second use of the same key is refused with 401.
    assertEquals(401, again.failure());
  }

  @Test
  public void verifyUserStoresScreenNameKeepsItOfflineAndLogsOutWhenTokenIsInvalid() throws Exception {
    login("ann@example.com");
    Answer verified = new Answer();
    APIService.verifyUser(verified);
    verified.json();
    assertEquals("ann", Prefs.getScreenName());

    // goOffline points the base URL at a closed port; verifyUser then fails with status 0 and must
    // leave the stored screen name alone.
    goOffline();
    Answer offline = new Answer();
    APIService.verifyUser(offline);
    assertEquals(0, offline.failure());
    assertEquals("ann", Prefs.getScreenName());
    // Points the app back at the stub before the next step.
    Utility.setBaseUrl(stub.baseUrl());

    Prefs.setAuthToken("not-a-token");
    Answer invalid = new Answer();
    APIService.verifyUser(invalid);
    // An invalid token gives 401, and the session must then be cleared, as isLoggedIn false and a
    // null screen name show.
    assertEquals(401, invalid.failure());
    assertFalse(Prefs.isLoggedIn());
    assertNull(Prefs.getScreenName());
  }

  @Test
  public void getUserAndChangeScreenName() throws Exception {
    login("ann@example.com");
    Answer changed = new Answer();
    APIService.changeScreenName("Annie", changed);
    // Waits for the change to finish before the user is read.
    changed.json();

    Answer user = new Answer();
    APIService.getUser(user);
    JSONObject account = user.json();
    assertEquals("ann@example.com", account.getString("email"));
    assertEquals("Annie", account.getString("screen_name"));
  }

  @Test
  public void changePasswordReplacesTheOldOne() throws Exception {
    login("ann@example.com");
    Answer changed = new Answer();
    APIService.changePassword("better", changed);
    changed.json();

    Answer old = new Answer();
    APIService.authenticateUser("ann@example.com", "secret", old);
    // The old password no longer works.
    assertEquals(401, old.failure());
    Answer fresh = new Answer();
    APIService.authenticateUser("ann@example.com", "better", fresh);
    // json() asserts that the new password logs in.
    fresh.json();
  }

  @Test
  public void logoutEndsTheSessionSoVerifyUserLogsOut() throws Exception {
    login("ann@example.com");
    APIService.logout();
    // logout takes no handler, so the test waits for an entry under the "logout" log tag.
    await(() -> !ShadowLog.getLogsForTag("logout").isEmpty());

    Answer verified = new Answer();
    APIService.verifyUser(verified);
    // The server has ended the session, so verification fails with 401 and the app logs out
    // locally.
    assertEquals(401, verified.failure());
    assertFalse(Prefs.isLoggedIn());
  }
}
