package com.squareup.cardcase.twitter;

import com.squareup.server.User;

import java.util.List;

public interface TweetProvider {
  /**
   * Methods are called on the UI thread when a retrieval finishes.
   */
  public static interface Callback {
    void onSuccess(List<Tweet> tweets);
    void onNetworkError();
    void onTwitterError(TwitterException te);
  }

  void retrieve(Callback callback);

  /** Provides a URL that can be loaded in a browser */
  String getLoadInBrowserUrl(User user);

}
