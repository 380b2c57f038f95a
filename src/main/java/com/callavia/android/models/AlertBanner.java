package com.callavia.android.models;

import java.util.List;

/**
 * The app's alert banner: the URL of its live schedule feed, and the schedule read from it.
 */
public class AlertBanner {
  public String feed;
  public List<Schedule> scheduleList;

  /** One instance of the feed's schedule. */
  public static class Schedule {
    public String title;
    public String start;
    public String end;
  }
}
