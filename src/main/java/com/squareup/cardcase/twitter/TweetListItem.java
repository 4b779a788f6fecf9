/*
 * Renders one row of a tweet list: the author's name, an optional retweeted-by line, the body, a
 * profile image and how long ago the tweet was posted. onFinishInflate caches the child views, so
 * update may only be called after inflation. update picks either the retweeted tweet or the tweet
 * itself as the one shown. It then requests that tweet's image from the BitmapFetcher, which calls
 * back into bitmapAvailable or bitmapFailed.
 */
package com.squareup.cardcase.twitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.cardcase.R;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.util.ElapsedTime;
import com.squareup.util.Times;

import java.util.Calendar;

public class TweetListItem extends RelativeLayout implements BitmapCallback {
  private ImageView tweetImage;
  private TextView tweetTimeValue;
  private TextView tweetTimeUnits;
  private TextView tweetUser;
  private TextView retweetUser;
  private TextView tweetBody;
  private Drawable placeHolderDrawable;

  public TweetListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Shown while the profile image is being fetched.
    placeHolderDrawable = context.getResources().getDrawable(R.drawable.core_well);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    tweetImage = (ImageView) findViewById(R.id.icon);
    tweetTimeValue = (TextView) findViewById(R.id.tweetTimeValue);
    tweetTimeUnits = (TextView) findViewById(R.id.tweetTimeUnits);
    tweetUser = (TextView) findViewById(R.id.tweetUser);
    retweetUser = (TextView) findViewById(R.id.retweetUser);
    tweetBody = (TextView) findViewById(R.id.tweetBody);
  }

  /** Loads the data from the given Tweet into the view */
  public void update(Tweet receivedTweet, BitmapFetcher tweetBitmapSource, Boolean useFromUserName) {
    // A non-null retweet means the row shows the original tweet's content while crediting the
    // account that retweeted it.
    Tweet displayedTweet = receivedTweet.getRetweet();

    // Clear the current bitmap
    tweetImage.setImageDrawable(placeHolderDrawable);

    if (displayedTweet != null) {
      // Update view to look like a ReTweet
      tweetUser.setText(useFromUserName ? displayedTweet.getFromUserName() : displayedTweet.getUser().getName());
      retweetUser.setText(getContext().getString(R.string.twitter_retweeted_by, receivedTweet.getUser().getName()));
      retweetUser.setVisibility(VISIBLE);

      tweetBody.setText(displayedTweet.getText());
      tweetBitmapSource.fetch(displayedTweet.getUser().getProfileImageUrl(), this);

      if (displayedTweet.getCreatedAt() != null) {
        updateDateString(displayedTweet);
      }

    } else {
      // Update view to look like an ol' dull tweet
      tweetUser.setText(useFromUserName ? receivedTweet.getFromUserName() : receivedTweet.getName());
      retweetUser.setText("");
      retweetUser.setVisibility(GONE);

      tweetBody.setText(receivedTweet.getText());
      tweetBitmapSource.fetch(receivedTweet.getProfileImageUrl(), this);

      if (receivedTweet.getCreatedAt() != null) {
        updateDateString(receivedTweet);
      }
    }
  }

  /** Updates the tweet date/time to show proper display units */
  private void updateDateString(Tweet tweet) {
    // Calculate elapsed time
    ElapsedTime elapsedTime = Times.getElapsedTime(tweet.getCreatedAt(), Calendar.getInstance().getTime());
    long value = elapsedTime.getValue();

    // Figure out plurals to display
    int plural = 0;
    // Each known interval maps to its plural resource; UNDEFINED and any interval not listed leave
    // plural at 0, which is never a valid resource id.
    switch (elapsedTime.getInterval()) {
      case SECONDS: plural = R.plurals.numberOfSeconds; break;
      case MINUTES: plural = R.plurals.numberOfMinutes; break;
      case HOURS:   plural = R.plurals.numberOfHours;   break;
      case DAYS:    plural = R.plurals.numberOfDays;    break;
      case WEEKS:   plural = R.plurals.numberOfWeeks;   break;
      case YEARS:   plural = R.plurals.numberOfYears;   break;
      case UNDEFINED: plural = 0; break;
    }

    // getQuantityString picks the grammatical form from the count, e.g. value 1 with MINUTES gives
    // the singular minute form and 5 the plural; the number and the unit go to separate views.
    if (plural > 0) {
      // Pluralized time units
      String tweetTimeUnitsText = getResources().getQuantityString(plural, (int)value);

      tweetTimeValue.setText(Long.toString(value));
      tweetTimeUnits.setText(tweetTimeUnitsText);

    } else {
      // Couldn't compute a suitable unit, so just say "unknown" vs. lying about when this was posted
      tweetTimeValue.setText("");
      tweetTimeUnits.setText(R.string.twitter_date_unknown);
    }
  }

  @Override public void bitmapAvailable(String name, Bitmap bitmap) {
    tweetImage.setImageBitmap(bitmap);
  }

  /**
   * On failure, the placeholder set in update stays visible.
   */
  @Override public void bitmapFailed(String name, String message) {
    // TODO: error visuals for failed image
  }
}
