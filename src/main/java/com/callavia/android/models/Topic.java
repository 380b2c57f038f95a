package com.callavia.android.models;

/**
 * A push notification topic.
 */
public class Topic {
  private String id;

  public String getId() {
    return id;
  }
}
