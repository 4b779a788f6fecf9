/*
 * Parses a search response, whose tweets sit inside a wrapper object, into a list of Tweet
 * objects, reading dates with the search pattern.
 */
package com.squareup.cardcase.twitter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Date;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MerchantMentionsTweetTask extends TweetLoaderAsyncTask {
  public MerchantMentionsTweetTask(URL targetUri, TweetProvider.Callback callback) {
    super(targetUri, callback);
  }

  @Override
  protected List<Tweet> deserializeResponse(InputStream inputStream) {
    Reader tweetStream = new InputStreamReader(inputStream);
    Gson deserializer = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TweetDateDeserializer(TweetDateDeserializer.TWEET_DATE_SEARCH_FORMAT))
            .create();

    // The wrapper is read as TwitterSearchResult, and only its tweet list is passed on.
    TwitterSearchResult searchResult = deserializer.fromJson(tweetStream, TwitterSearchResult.class);
    return searchResult.getTweets();
  }
}
