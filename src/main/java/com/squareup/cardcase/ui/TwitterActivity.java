/*
 * Shows a merchant's Twitter content in the merchant's card colour. At creation it picks one of
 * two layouts by screen width: a swipeable one-column pager with a title indicator, or two
 * side-by-side columns with the merchant's own feed and its mentions. Both layouts use one bitmap
 * cache, which is created in onCreate before either layout is built and cleared in onDestroy. The
 * action bar gets an up button, a title and a merchant-coloured background, and tapping home
 * finishes the activity.
 */
package com.squareup.cardcase.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.cardcase.R;
import com.squareup.cardcase.twitter.MerchantFeedTweetProvider;
import com.squareup.cardcase.twitter.MerchantMentionsTweetProvider;
import com.squareup.cardcase.twitter.TwitterFeedPanel;
import com.squareup.cardcase.twitter.TwitterPagerAdapter;
import com.squareup.image.BitmapFetcher;
import com.squareup.image.LruBitmapCache;
import com.squareup.util.Colors;
import com.viewpagerindicator.TitlePageIndicator;

public class TwitterActivity extends MerchantThemedActivity {
  /**
   * Alpha byte for unselected pager titles. It replaces the card colour's own alpha and leaves the
   * RGB bits unchanged.
   */
  private static final int UNSELECTED_TITLE_ALPHA = 0xAA000000;

  /**
   * Handed to the pager adapter or to each feed panel, so it must exist before either setup method
   * runs. It stays null if onCreate skipped setup because the activity was already finishing.
   */
  private BitmapFetcher twitterCache;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the activity is already finishing after the superclass's onCreate, no cache, layout or
    // action bar setup happens.
    if (!isFinishing()) {
      twitterCache = cardCaseBitmaps.createTwitterCache();

      Resources r = getResources();
      int breakpoint = r.getDimensionPixelSize(R.dimen.twitter_two_column_layout_breakpoint);
      // Example: with a breakpoint of 600px, a 480px-wide screen gets the one-column pager. A
      // width equal to the breakpoint gets two columns.
      if (r.getDisplayMetrics().widthPixels < breakpoint) {
        setupOneColumnLayout();
      } else {
        setupTwoColumnLayout();
      }

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.merchant_twitter);
      actionBar.setBackgroundDrawable(new MerchantColorBackground(merchant));

      loadMerchantImageIntoActionBar();
    }
  }

  private void setupOneColumnLayout() {
    setContentView(R.layout.twitter_one_column);
    ViewPager twitterViewPager = (ViewPager) findViewById(R.id.twitter_pager);
    twitterViewPager.setAdapter(new TwitterPagerAdapter(this, twitterCache, merchant));

    int merchantColor = merchant.getCardColor();
    // Example: card colour 0xFF3366CC is masked to 0x003366CC, then ORed with 0xAA000000 to give
    // 0xAA3366CC.
    int merchantFadedColor = (0x00FFFFFF & merchantColor) | UNSELECTED_TITLE_ALPHA;
    // The fade percent is an integer resource turned into a fraction, so 80 becomes 0.8f, which is
    // passed with white to Colors.fadeColor.
    int merchantSecondaryColor = Colors.fadeColor(merchantColor, Color.WHITE,
        getResources().getInteger(R.integer.merchant_secondary_color_fade_percent) / 100f);

    TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.twitter_pager_indicator);
    indicator.setTextColor(merchantFadedColor);
    indicator.setSelectedColor(merchantColor);
    indicator.setFooterColor(merchantColor);
    indicator.setBackgroundColor(merchantSecondaryColor);
    // Binding the indicator to the pager makes its titles follow the pager's pages.
    indicator.setViewPager(twitterViewPager);
  }

  private void setupTwoColumnLayout() {
    setContentView(R.layout.twitter_two_column);
    LinearLayout columnTweets = (LinearLayout) findViewById(R.id.tweets_column);
    // The left column gets the merchant's own feed with the flag false, and the right column gets
    // mentions with the flag true. Both panels share twitterCache.
    columnTweets.addView(new TwitterFeedPanel(this, merchant, new MerchantFeedTweetProvider(
        merchant), false, twitterCache));

    LinearLayout columnMentions = (LinearLayout) findViewById(R.id.mentions_column);
    columnMentions.addView(new TwitterFeedPanel(this, merchant, new MerchantMentionsTweetProvider(
        merchant), true, twitterCache));

    int merchantColor = merchant.getCardColor();
    int merchantSecondaryColor = Colors.fadeColor(merchantColor, Color.WHITE,
        getResources().getInteger(R.integer.merchant_secondary_color_fade_percent) / 100f);

    // The titles and dividers are looked up inside each column's view after its panel has been
    // added.
    TextView titleTweets = (TextView) columnTweets.findViewById(R.id.tweets_title);
    titleTweets.setTextColor(merchantColor);
    titleTweets.setBackgroundColor(merchantSecondaryColor);

    TextView titleMentions = (TextView) columnMentions.findViewById(R.id.mentions_title);
    titleMentions.setTextColor(merchantColor);
    titleMentions.setBackgroundColor(merchantSecondaryColor);

    columnTweets.findViewById(R.id.tweets_divider).setBackgroundColor(merchantColor);
    columnMentions.findViewById(R.id.mentions_divider).setBackgroundColor(merchantColor);
  }

  @Override protected void onDestroy() {
    // The null check covers a creation that was skipped while finishing. The cast requires
    // createTwitterCache to return an LruBitmapCache, since it throws otherwise.
    if (twitterCache != null) ((LruBitmapCache) twitterCache).clear();
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // The home/up item finishes this activity. Every other item goes to the superclass, whose
      // result is returned.
      case android.R.id.home:
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }
}
