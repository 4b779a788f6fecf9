/*
 * Fetches the recent timeline of a merchant's Twitter handle. The constructor builds the query URL
 * once from the handle. retrieve runs a MerchantFeedTweetTask against that URL in parallel and
 * hands the result to the given callback. getLoadInBrowserUrl gives the profile page for opening
 * outside the app.
 */
package com.squareup.cardcase.twitter;

import android.os.AsyncTask;

import com.squareup.common.AsyncTasks;
import com.squareup.server.User;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import retrofit.http.Server;

public class MerchantFeedTweetProvider implements TweetProvider {

  private MerchantFeedTweetTask merchantFeedTweetTask;
  final URL url;

  public MerchantFeedTweetProvider(User user) {
    String request = buildRequest(user.getTwitter());
    try {
      url = new URL(request);
    } catch (MalformedURLException e) {
      String message = String.format("Bad Twitter feed URL for merchant %s. handle=%s, URL=%s", user.getId(),
          user.getTwitter(), request);
      // A malformed URL becomes an unchecked exception carrying the merchant id, handle and URL,
      // so construction fails rather than leaving the final url unset.
      throw new RuntimeException(message, e);
    }
  }

  @Override public void retrieve(Callback callback) {
    // While a task is still running, the call is ignored and its callback never hears back; a
    // finished or never-started task is replaced by a new one.
    if (merchantFeedTweetTask == null || merchantFeedTweetTask.getStatus() != AsyncTask.Status.RUNNING) {
      merchantFeedTweetTask = new MerchantFeedTweetTask(url, callback);
      AsyncTasks.executeParallel(merchantFeedTweetTask);
    }
  }

  @Override public String getLoadInBrowserUrl(User user) {
    return "http://twitter.com/" + user.getTwitter();
  }

  /** Builds a request URL for the given Twitter handle. */
  private static String buildRequest(String handle) {
    StringBuilder request = new StringBuilder();
    request.append(Server.url("twitter.timeline.url", "https://api.twitter.com/1/statuses/user_timeline.json"));
    request.append('?');
    request.append("include_entities=true");
    request.append("&include_rts=true");
    request.append("&count=20"); // get up to 20 results

    // specify handle
    request.append("&screen_name=");
    try {
      request.append(URLEncoder.encode(handle, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 is missing on this device.");
    }

    return request.toString();
  }
}
