/*
 * Feeds a ViewPager two pages for one merchant: position 0 is the merchant's own tweets and
 * position 1 its mentions. Each page is a TwitterFeedPanel built with a matching TweetProvider and
 * the shared BitmapFetcher. Each panel is its own page key, so pages are added to and removed from
 * the container directly.
 */
package com.squareup.cardcase.twitter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.cardcase.R;
import com.squareup.image.BitmapFetcher;
import com.squareup.server.User;

/**
 * Pager adapter with two pages for a merchant: its tweets and its mentions.
 */
public class TwitterPagerAdapter extends PagerAdapter {
  private static final int PAGES = 2;
  private final Context context;
  private final User merchant;
  private final BitmapFetcher bitmapSource;

  public TwitterPagerAdapter(Context context, BitmapFetcher bitmapSource, User merchant) {
    this.context = context;
    this.bitmapSource = bitmapSource;
    this.merchant = merchant;
  }

  @Override public int getCount() {
    return PAGES;
  }

  @Override public boolean isViewFromObject(View view, Object object) {
    // The identity check works because instantiateItem returns the panel view itself as the key.
    return view == object;
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {
    TwitterFeedPanel panel;
    switch (position) {
      case 0:
        panel = new TwitterFeedPanel(context, merchant, new MerchantFeedTweetProvider(merchant),
            false, bitmapSource);
        break;
      case 1:
        panel = new TwitterFeedPanel(context, merchant, new MerchantMentionsTweetProvider(merchant),
            true, bitmapSource);
        break;
      default:
        // Positions outside 0 and 1 cannot occur while getCount returns 2; any other position
        // fails fast.
        throw new IndexOutOfBoundsException("No page for position " + position);
    }
    container.addView(panel);
    // Every time the pager instantiates a page, the new panel fetches its tweets again, so
    // bringing a destroyed page back triggers a new request.
    panel.refresh();
    return panel;
  }

  @Override public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return context.getString(R.string.twitter_tweets);
      case 1:
        return context.getString(R.string.twitter_mentions);
      default:
        throw new IndexOutOfBoundsException("No page title for position " + position);
    }
  }

  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    // Removes the page's own view, since the key object is the panel itself.
    container.removeView((View) object);
  }
}
