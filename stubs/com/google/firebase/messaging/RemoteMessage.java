// Stand-in for Firebase's received message (see FirebaseMessagingService): a data message as the
// push server stand-in sends it through FCM.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
  public static final int PRIORITY_HIGH = 1;
  public static final int PRIORITY_NORMAL = 2;

  private final String from;
  private final Map<String, String> data;
  private final int priority;
  private final long sentTime;
  private final int ttl;

  public RemoteMessage(String from, Map<String, String> data, int priority, long sentTime, int ttl) {
    this.from = from;
    this.data = data;
    this.priority = priority;
    this.sentTime = sentTime;
    this.ttl = ttl;
  }

  public String getFrom() {
    return from;
  }

  public Map<String, String> getData() {
    return data;
  }

  public int getOriginalPriority() {
    return priority;
  }

  /** The delivered priority: FCM delivers a message at the priority it was sent with. */
  public int getPriority() {
    return priority;
  }

  public long getSentTime() {
    return sentTime;
  }

  public int getTtl() {
    return ttl;
  }

  /** Data messages carry no notification payload. */
  public Notification getNotification() {
    return null;
  }

  public static class Notification {
  }
}
