package com.callavia.android.global;

import com.callavia.android.models.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * The push topics that the app offers, and those that the server says the device is subscribed to.
 */
public enum NotificationConfig {
  INSTANCE;

  private List<Topic> notificationTopics = new ArrayList<>();
  private final List<Topic> subscribedTopics = new ArrayList<>();

  public List<Topic> getNotificationTopics() {
    return notificationTopics;
  }

  public void setNotificationTopics(List<Topic> topics) {
    notificationTopics = topics;
  }

  public void addSubscribedTopic(Topic topic) {
    subscribedTopics.removeIf(t -> t.getId().equalsIgnoreCase(topic.getId()));
    subscribedTopics.add(topic);
  }

  public List<Topic> getSubscribedTopics() {
    return subscribedTopics;
  }
}
