/*
 * Turns a timeline response, a top-level JSON array of tweets, into a list of Tweet objects,
 * parsing dates with the timeline pattern.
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
import com.google.gson.reflect.TypeToken;

public class MerchantFeedTweetTask extends TweetLoaderAsyncTask {
  public MerchantFeedTweetTask(URL targetUri, TweetProvider.Callback callback) {
    super(targetUri, callback);
  }

  @Override protected List<Tweet> deserializeResponse(InputStream inputStream) {
    // The anonymous TypeToken subclass keeps the generic List<Tweet> type, which a plain class
    // literal would lose to erasure.
    java.lang.reflect.Type tweetType = new TypeToken<List<Tweet>>() {
    }.getType();
    Reader tweetStream = new InputStreamReader(inputStream);
    Gson deserializer = new GsonBuilder().registerTypeAdapter(Date.class, new TweetDateDeserializer(TweetDateDeserializer.TWEET_DATE_TIMELINE_FORMAT)).create();

    return deserializer.fromJson(tweetStream, tweetType);
  }
}
