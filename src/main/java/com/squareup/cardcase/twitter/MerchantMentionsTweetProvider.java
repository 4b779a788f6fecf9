/*
 * Fetches tweets that mention a merchant's Twitter handle through the search endpoint. The
 * constructor builds the query URL once. retrieve starts a MerchantMentionsTweetTask unless one is
 * already running. getLoadInBrowserUrl points at a search page for the handle.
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

public class MerchantMentionsTweetProvider implements TweetProvider {

  private MerchantMentionsTweetTask merchantMentionsTweetTask;
  final URL url;

  public MerchantMentionsTweetProvider(User user) {
    String request = buildRequest(user.getTwitter());
    try {
      url = new URL(request);
    } catch (MalformedURLException e) {
      String message = String.format("Bad Twitter mentions URL for merchant %s. handle=%s, URL=%s", user.getId(),
          user.getTwitter(), request);
      throw new RuntimeException(message, e);
    }
  }

  @Override
  public void retrieve(Callback callback) {
    // A call made while the previous task still runs is dropped along with its callback.
    if (merchantMentionsTweetTask == null || merchantMentionsTweetTask.getStatus() != AsyncTask.Status.RUNNING) {
      merchantMentionsTweetTask = new MerchantMentionsTweetTask(url, callback);
      AsyncTasks.executeParallel(merchantMentionsTweetTask);
    }
  }

  @Override
  public String getLoadInBrowserUrl(User user) {
    // %40 is the percent-encoded '@', so the page searches for mentions of the handle.
    return "http://twitter.com/search/%40" + user.getTwitter();
  }

  /**
   * Builds a request URL for the given Twitter handle.
   */
  private static String buildRequest(String handle) {
    StringBuilder request = new StringBuilder();
    request.append(Server.url("twitter.search.url", "http://search.twitter.com/search.json"));
    request.append('?');

    // specify handle
    request.append("q=@");
    try {
      request.append(URLEncoder.encode(handle, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 is missing on this device.");
    }

    request.append("&include_entities=true");
    request.append("&rpp=20"); // get up to 20 results

    return request.toString();
  }
}
