/*
 * Represents one server notification: delivery id, title, message, an optional button with URL and
 * label, and a lock_out flag that NotificationLockoutComparator uses to put it first. version is
 * the only mutable field; it is not set by any constructor and starts at 0.
 */
package com.squareup.server.account;

public class Notification {
  private final String delivery_id, title, message;
  private final Button button;
  private int version;
  private final boolean lock_out;

  private Notification() {
    this(null, null, null, null, false);
  }

  public Notification(String deliveryId, String title, String message, Button button,
      boolean lock_out) {
    this.delivery_id = deliveryId;
    this.title = title;
    this.message = message;
    this.button = button;
    this.lock_out = lock_out;
  }

  public String getDeliveryId() {
    return delivery_id;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public Button getButton() {
    return button;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public boolean isLockOut() {
    return lock_out;
  }

  public static class Button {
    private final String url, label;

    private Button() {
      this(null, null);
    }

    public Button(String url, String label) {
      this.url = url;
      this.label = label;
    }

    public String getUrl() {
      return url;
    }

    public String getLabel() {
      return label;
    }
  }
}
