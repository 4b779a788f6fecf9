/*
 * Holds a Twitter user's id, name, screen name and profile image URL as strings, read through
 * getters only.
 */
package com.squareup.cardcase.twitter;

/** Encapsulates a Twitter user. */
public class TwitterUser {
  private String id_str;
  private String name;
  private String screen_name;
  private String profile_image_url;

  public String getId() {
    return id_str;
  }

  public String getName() {
    return name;
  }

  public String getProfileImageUrl() {
    return profile_image_url;
  }
}
