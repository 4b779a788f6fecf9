package com.squareup.cardcase.twitter;

import java.util.List;

/** Encapsulates a Twitter search result */
public class TwitterSearchResult {
  /**
   * Filled from the search response; null if the response had no results field.
   */
  private List<Tweet> results;

  /** Returns the list of tweets matching the query. */
  public List<Tweet> getTweets() {
    return results;
  }
}
