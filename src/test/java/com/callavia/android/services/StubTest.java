package com.callavia.android.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.db.Prefs;
import com.callavia.android.utilities.Utility;
import com.callavia.stub.WebserviceStub;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test in the app, started by Robolectric, against a fresh stand-in webservice. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
  protected WebserviceStub stub;

  @Before
  public void startStub() throws Exception {
    stub = new WebserviceStub(Paths.get("stubs/server/content.json"));
    stub.start();
    Utility.setBaseUrl(stub.baseUrl());
  }

  @After
  public void stopStub() {
    stub.close();
  }

  /** Idles the app's main looper, where the answers arrive, until the condition holds. */
  protected static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Points the app at a port where nothing listens, as when the device is offline, and gives that URL. */
  protected static String goOffline() throws IOException {
    try (ServerSocket closed = new ServerSocket(0)) {
      String url = "https://localhost:" + closed.getLocalPort() + "/";
      Utility.setBaseUrl(url);
      return url;
    }
  }

  /** Signs up and stores the session as the app's login screen does. */
  protected static void login(String email) throws Exception {
    Answer created = new Answer();
    APIService.createUser(email, "secret", created);
    Prefs.setAuthToken(created.json().getString("authtoken"));
    Prefs.setUserName(email);
  }

  /** The one answer that a call gives its handler. */
  protected static class Answer extends JsonHttpResponseHandler {
    boolean done;
    boolean ok;
    int status;
    Object body;

    private void set(int status, Object body, boolean ok) {
      this.status = status;
      this.body = body;
      this.ok = ok;
      done = true;
    }

    Answer await() throws InterruptedException {
      StubTest.await(() -> done);
      return this;
    }

    /** Waits for a success and gives its body. */
    Object result() throws InterruptedException {
      await();
      assertTrue("failed: " + status + " " + body, ok);
      return body;
    }

    JSONObject json() throws InterruptedException {
      return (JSONObject) result();
    }

    /** Waits for a failure and gives its status. */
    int failure() throws InterruptedException {
      await();
      assertTrue("succeeded: " + body, !ok);
      return status;
    }

    @Override
    public void onSuccess(int status, Header[] headers, JSONObject response) {
      set(status, response, true);
    }

    @Override
    public void onSuccess(int status, Header[] headers, JSONArray response) {
      set(status, response, true);
    }

    @Override
    public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject response) {
      set(status, response, false);
    }

    @Override
    public void onFailure(int status, Header[] headers, Throwable throwable, JSONArray response) {
      set(status, response, false);
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
      set(status, response, false);
    }
  }
}
