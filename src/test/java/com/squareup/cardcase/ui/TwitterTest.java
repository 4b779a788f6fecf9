/*
 * Tests the merchant's Twitter screen, a view pager with two TwitterFeedPanel pages: the
 * merchant's own tweets and tweets that mention it. Each panel swaps its current view from a
 * progress view to either a list or an error MessageSheet. shownList and shownMessage wait for
 * that swap and assert which of the two appeared. The first test reaches the screen through
 * sign-in, the home list and the merchant detail, then checks both feeds and that tapping a
 * mention opens that tweet. The second starts the screen directly for a made-up merchant and
 * covers an unknown account, no mentions, a stopped server and a retry.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.twitter.Tweet;
import com.squareup.cardcase.twitter.TwitterFeedPanel;
import com.squareup.server.GsonProvider;
import com.squareup.server.User;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
  @Rule public final App app = new App();

  @Test public void tweetsAndMentionsOfAMerchant() throws Exception {
    Activity twitter = openTweets();
    User merchant = MerchantThemedActivity.getMerchant(twitter.getIntent());
    ViewPager pager = (ViewPager) twitter.findViewById(R.id.twitter_pager);
    TitlePageIndicator indicator =
        (TitlePageIndicator) twitter.findViewById(R.id.twitter_pager_indicator);
    assertEquals(twitter.getString(R.string.twitter_tweets), pager.getAdapter().getPageTitle(0));
    assertEquals(twitter.getString(R.string.twitter_mentions), pager.getAdapter().getPageTitle(1));

    ListView tweets = shownList((TwitterFeedPanel) pager.getChildAt(0));
    ListView mentions = shownList((TwitterFeedPanel) pager.getChildAt(1));
    for (int i = 0; i < tweets.getCount(); i++) {
      Tweet tweet = (Tweet) tweets.getItemAtPosition(i);
      // The tweet text is the failure message, so a tweet without a creation time can be
      // identified.
      assertNotNull(tweet.getText(), tweet.getCreatedAt());
    }
    for (int i = 0; i < mentions.getCount(); i++) {
      Tweet mention = (Tweet) mentions.getItemAtPosition(i);
      assertNotNull(mention.getText(), mention.getCreatedAt());
      // Both sides are lowercased, so a mention matches the handle in any capitalization.
      assertTrue(mention.getText(),
          mention.getText().toLowerCase().contains("@" + merchant.getTwitter().toLowerCase()));
    }

    // Switching pages through the indicator must also move the pager.
    indicator.setCurrentItem(1);
    assertEquals(1, pager.getCurrentItem());
    // The first mention is read before the click, so the expected link can be built from its user
    // id and tweet id.
    Tweet first = (Tweet) mentions.getItemAtPosition(0);
    mentions.performItemClick(mentions.getChildAt(0), 0, 0);
    // Robolectric records the started intent instead of launching it, so the opened link is read
    // from the recorded intent.
    Intent open = shadowOf(twitter).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("http://twitter.com/" + first.getUserId() + "/status/" + first.getId(),
        open.getDataString());
  }

  @Test public void twitterAndNetworkErrors() throws Exception {
    app.signIn("pat@example.com", true);
    JsonObject json = new JsonObject();
    json.addProperty("id", "404");
    json.addProperty("name", "Closed Shop");
    json.addProperty("twitter", "no_such_shop");
    // A merchant with only an id, a name and a handle is enough for the screen. Passing it in the
    // intent skips the home list and merchant detail.
    User closed = GsonProvider.gson().fromJson(json, User.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(),
        TwitterActivity.class).putExtra(MerchantThemedActivity.EXTRA_MERCHANT, closed);

    // setup() carries the activity through create, start and resume, so both panels begin loading.
    Activity twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
    ViewPager pager = (ViewPager) twitter.findViewById(R.id.twitter_pager);
    MessageSheet tweets = shownMessage((TwitterFeedPanel) pager.getChildAt(0));
    // The unknown handle leaves the tweets panel in its unavailable state.
    assertEquals(twitter.getString(R.string.twitter_unavailable), text(tweets, R.id.message_title));
    Button browser = (Button) tweets.findViewById(R.id.message_button);
    assertEquals(twitter.getString(R.string.twitter_load_in_browser), browser.getText().toString());
    // The error button opens the handle's profile in a browser; the expected address is built from
    // the handle alone.
    browser.performClick();
    assertEquals("http://twitter.com/no_such_shop",
        shadowOf(twitter).getNextStartedActivity().getDataString());
    MessageSheet mentions = shownMessage((TwitterFeedPanel) pager.getChildAt(1));
    // The no-mentions title is formatted with the handle as its argument.
    assertEquals(twitter.getString(R.string.twitter_no_mentions_title, "no_such_shop"),
        text(mentions, R.id.message_title));

    // With the server stopped, a newly built screen must show the network error on the mentions
    // panel.
    app.server.stop();
    twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
    pager = (ViewPager) twitter.findViewById(R.id.twitter_pager);
    TwitterFeedPanel panel = (TwitterFeedPanel) pager.getChildAt(1);
    mentions = shownMessage(panel);
    assertEquals(twitter.getString(R.string.network_error_title),
        text(mentions, R.id.message_title));
    // The server is restarted before the retry button is clicked, so the reload reaches it and
    // ends in the no-mentions state again.
    app.server.start();
    mentions.findViewById(R.id.message_button).performClick();
    assertEquals(twitter.getString(R.string.twitter_no_mentions_title, "no_such_shop"),
        text(shownMessage(panel), R.id.message_title));
  }

  /** Signs in, opens the first merchant of the home list and its tweets row. */
  private Activity openTweets() throws Exception {
    final Activity home = app.signIn("pat@example.com", true);
    App.tapFirstMerchant(home);
    final Activity detail = App.follow(home);
    // The tweets row is clicked only after a poll sees it present and visible on the detail
    // screen.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        View row = detail.findViewById(R.id.tweets_row);
        return row != null && row.getVisibility() == View.VISIBLE;
      }
    });
    detail.findViewById(R.id.tweets_row).performClick();
    return App.follow(detail);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static MessageSheet shownMessage(final TwitterFeedPanel panel) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // The panel has settled once its current view is anything but the progress view. The
        // assertion after the wait then tells a list from an error.
        return panel.getCurrentView().getId() != android.R.id.progress;
      }
    });
    // A panel that settled on its list fails here, because only the error sheet carries this id.
    assertEquals(R.id.error, panel.getCurrentView().getId());
    return (MessageSheet) panel.getCurrentView();
  }

  private static ListView shownList(final TwitterFeedPanel panel) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return panel.getCurrentView().getId() != android.R.id.progress;
      }
    });
    assertEquals(android.R.id.list, panel.getCurrentView().getId());
    ListView list = (ListView) panel.getCurrentView();
    // An empty list fails here, so callers may read item 0.
    assertTrue(list.getCount() > 0);
    return list;
  }
}
