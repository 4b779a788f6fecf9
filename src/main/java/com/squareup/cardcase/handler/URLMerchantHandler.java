/*
 * Gets a merchant token from an intent's data URI when its path starts with "/places/", and builds
 * an intent that loads the merchant by that token. clearIntent sets the data to null, so getToken
 * returns null afterward and the intent is no longer handled.
 */
package com.squareup.cardcase.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Singleton;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.util.Strings;

/**
 * Handles when the datastring is a URL with a token.
 */
@Singleton
public class URLMerchantHandler implements IntentInterceptor {
  public static final String PATH_PREFIX = "/places/";

  @Override public boolean canHandleIntent(Context context, Intent intent) {
    return !Strings.isEmpty(getToken(intent));
  }

  @Override public Intent generateIntent(Activity launcher, Intent intent) {
    return MerchantDetailActivity.buildLoadAndShowByTokenIntent(launcher, getToken(intent));
  }

  @Override public void clearIntent(Intent intent) {
    intent.setData(null);
  }

  private String getToken(Intent intent) {
    String token = null;
    if ((intent != null) && (intent.getData() != null)) {
      Uri uri = intent.getData();
      String path = uri.getPath();
      // Example: the path "/places/abc123" gives the token "abc123". The path "/places/" alone
      // gives an empty token, which canHandleIntent rejects.
      if (path.startsWith(PATH_PREFIX)) {
        token = path.substring(PATH_PREFIX.length());
      }
    }
    return token;
  }
}
