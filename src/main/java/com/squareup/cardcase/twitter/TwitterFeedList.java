package com.squareup.cardcase.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.squareup.cardcase.R;
import com.squareup.image.BitmapFetcher;

import java.util.List;

/**
 * Displays a list of {@link Tweet}s in a ListView. Shows a tiny icon, Twitter handle,
 * and body text of the tweet.
 */
public class TwitterFeedList extends ListView implements AdapterView.OnItemClickListener {
  private final LayoutInflater layoutInflater;

  public TwitterFeedList(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOnItemClickListener(this);

    layoutInflater = LayoutInflater.from(getContext());
    setScrollbarFadingEnabled(true);
  }

  /**
   * Opens the tweet's page in whichever app handles ACTION_VIEW.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Tweet tweet = (Tweet) parent.getItemAtPosition(position);
    Intent open = new Intent(Intent.ACTION_VIEW, getUriForTweet(tweet));
    Context context = getContext();
    context.startActivity(open);

    // Switch activities without a transition animation
    if (context instanceof Activity) {
      ((Activity) context).overridePendingTransition(0, 0);
    }
  }

  /** Sets the data backing this list from a list of tweets. {@code useNameField} controls
   * which name to display. */
  public void setData(List<Tweet> tweets, boolean useNameField, BitmapFetcher tweetBitmapSource) {
    // The resource id 0 is never used, because getView inflates its own layout. When useNameField
    // is true, rows show from_user_name.
    ArrayAdapter<Tweet> dataAdapter = new TweetAdapter(getContext(), 0, tweets, useNameField, tweetBitmapSource);
    setAdapter(dataAdapter);
  }

  /** Finds the URI for a tweet. If this is a retweet, opens the URI for the tweet it retweets. */
  private static Uri getUriForTweet(Tweet tweet) {
    // Recurses through nested retweets to the innermost original. The URL is built from that
    // tweet's user id and tweet id.
    Tweet retweet = tweet.getRetweet();
    return retweet != null
        ? getUriForTweet(retweet) // Find original tweet
        : Uri.parse("http://twitter.com/" + tweet.getUserId() + "/status/" + tweet.getId());
  }

  private class TweetAdapter extends ArrayAdapter<Tweet> {
    private final boolean useFromUserName;
    private final BitmapFetcher tweetBitmapSource;

    public TweetAdapter(Context context, int textViewResourceId, List<Tweet> objects, boolean useAltName, BitmapFetcher tweetBitmapSource) {
      super(context, textViewResourceId, objects);
      this.useFromUserName = useAltName;
      this.tweetBitmapSource = tweetBitmapSource;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public Tweet getItem(int position) {
      return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // If no view is passed in, inflate a new one
      TweetListItem itemLayout = (TweetListItem) convertView;
      if (itemLayout == null) {
        // The parent is passed for layout params, but attachToRoot is false because the ListView
        // attaches rows itself.
        itemLayout = (TweetListItem) layoutInflater.inflate(R.layout.card_details_twitter_list_item, parent, false);
      }

      // Update the data for this view and return
      Tweet tweet = getItem(position);
      itemLayout.update(tweet, tweetBitmapSource, useFromUserName);
      return itemLayout;
    }
  }
}
