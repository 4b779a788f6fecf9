/*
 * Shows one merchant's Twitter feed as a flipper with three children from the inflated layout: a
 * progress bar, a tweet list and a message sheet. Each refresh first flips to the progress bar,
 * then asks the TweetProvider for tweets. When the provider's callback fires, the panel flips to
 * the list or fills the message sheet with an empty-feed or error message. The forMentions flag
 * picks the empty-feed wording and is passed on to the list. The message sheet's button starts as
 * a retry that calls refresh again.
 */
package com.squareup.cardcase.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.MessageSheet;
import com.squareup.image.BitmapFetcher;
import com.squareup.server.User;
import com.squareup.widgets.PersistentViewFlipper;

import java.util.List;

public class TwitterFeedPanel extends PersistentViewFlipper {

  private final User merchant;
  private final TweetProvider tweetProvider;
  /**
   * True when the panel shows mentions of the merchant rather than the merchant's own tweets. It
   * selects the empty-feed strings and the list mode.
   */
  private final boolean forMentions;
  private final ProgressBar progress;
  private final TwitterFeedList twitterFeedList;
  private final MessageSheet messageSheet;
  private final BitmapFetcher bitmapSource;

  public TwitterFeedPanel(Context context, User merchant,
      TweetProvider tweetProvider, boolean forMentions, BitmapFetcher bitmapSource) {
    super(context);
    final LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Inflating into this flipper must happen before the findViewById calls below, which expect
    // the progress, list and error views from this layout.
    layoutInflater.inflate(R.layout.card_details_twitter_panel, this);

    this.merchant = merchant;
    this.forMentions = forMentions;
    this.tweetProvider = tweetProvider;
    this.bitmapSource = bitmapSource;

    progress = (ProgressBar) findViewById(android.R.id.progress);
    twitterFeedList = (TwitterFeedList) findViewById(android.R.id.list);
    messageSheet = (MessageSheet) findViewById(R.id.error);
    // The first button action retries the whole fetch. A Twitter error later replaces this
    // listener, and nothing in this class installs it again.
    messageSheet.setErrorButton(R.string.try_again, new View.OnClickListener() {
      @Override public void onClick(View view) {
        refresh();
      }
    });
  }

  public void refresh() {
    // Progress stays visible until a callback flips to another child. Calling refresh again starts
    // another retrieval and restarts this sequence.
    setDisplayedChildById(progress.getId());

    tweetProvider.retrieve(new TweetProvider.Callback() {

      @Override public void onSuccess(List<Tweet> tweets) {
        if (tweets.isEmpty()) {
          // No tweets? Show an informative message.
          // Subtle differences between displaying no tweets vs. no mentions.
          int title, message;
          if (forMentions) {
            title = R.string.twitter_no_mentions_title;
            message = R.string.twitter_no_mentions_message;
          } else {
            title = R.string.twitter_no_tweets_title;
            message = R.string.twitter_no_tweets_message;
          }

          final Context context = getContext();
          // The title is formatted with the merchant's Twitter handle and the body with the
          // merchant's display name.
          messageSheet.showMessage(context.getString(title, merchant.getTwitter()),
              context.getString(message, merchant.getName()), false);
          setDisplayedChildById(messageSheet.getId());
        } else {
          // Show a list of the provided tweets.
          twitterFeedList.setData(tweets, forMentions, bitmapSource);
          setDisplayedChildById(twitterFeedList.getId());
        }
      }

      @Override public void onTwitterError(TwitterException error) {
        // Something went wrong with retrieving tweets. Allow for the viewing of tweets in a
        // browser.
        final Context context = getContext();
        messageSheet.showMessage(
            context.getString(R.string.twitter_unavailable),
            context.getString(R.string.twitter_cannot_load_tweets, merchant.getName()),
            true);
        // Swaps the button so it opens the provider's browser URL as an ACTION_VIEW intent. This
        // listener stays on the sheet for any later messages on this panel.
        messageSheet.setErrorButton(R.string.twitter_load_in_browser, new View.OnClickListener() {
          @Override public void onClick(View view) {
            String url = tweetProvider.getLoadInBrowserUrl(merchant);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
          }
        });
        setDisplayedChildById(messageSheet.getId());
      }

      @Override public void onNetworkError() {
        // Network error: show a message without the browser option.
        final Context context = getContext();
        messageSheet.showMessage(
            context.getString(R.string.network_error_title),
            context.getString(R.string.twitter_cannot_load_tweets, merchant.getName()),
            true);
        setDisplayedChildById(messageSheet.getId());
      }
    });
  }
}
