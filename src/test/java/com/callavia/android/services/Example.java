package com.callavia.android.services;

import com.callavia.android.db.Prefs;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The README's example: the app, started by Robolectric, against the stand-in webservice that
 * StubTest starts and points Utility at. Run it with: mvn -q test -Dtest=Example
 */
public class Example extends StubTest {
  @Test
  public void signUpLogInAndVerify() throws Exception {
    Answer signUp = new Answer();
    APIService.createUser("reader@example.com", "s3cret", signUp);
    signUp.json();

    Answer login = new Answer();
    APIService.authenticateUser("reader@example.com", "s3cret", login);
    JSONObject session = login.json();
    Prefs.setAuthToken(session.getString("authtoken"));
    Prefs.setUserName("reader@example.com");

    Answer check = new Answer();
    APIService.verifyUser(check);
    check.json();
    System.out.println("Screen name: " + Prefs.getScreenName());
  }
}
