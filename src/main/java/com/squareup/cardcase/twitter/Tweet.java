package com.squareup.cardcase.twitter;

import java.util.Date;

/**
 * Field names match the JSON keys Gson maps by, so renaming a field silently leaves it null.
 * Timeline tweets carry a nested user, search tweets flat from_user fields.
 */
public class Tweet {

  private Date created_at;
  private String from_user;
  private String from_user_id_str;
  private String from_user_name;
  private String id_str;
  private String profile_image_url;
  private Tweet retweeted_status;
  private String text;
  private TwitterUser user;

  public String getId() {
    return id_str;
  }

  public String getText() {
    return text;
  }

  /**
   * Prefers the nested user and falls back to the flat search field.
   */
  public String getName() {
    return user != null ? user.getName() : from_user;
  }

  public String getFromUserName() {
    return from_user_name;
  }

  public String getProfileImageUrl() {
    return user != null ? user.getProfileImageUrl() : profile_image_url;
  }

  /** If this is an original Tweet, returns the user's info. Otherwise,
   * user info will be under the tweet it retweets.
   * @see #getRetweet() */
  public TwitterUser getUser() {
    return user;
  }

  public String getUserId() {
    return user != null ? user.getId() : from_user_id_str;
  }

  public Tweet getRetweet() {
    return retweeted_status;
  }

  public Date getCreatedAt() {
    return created_at;
  }

}
