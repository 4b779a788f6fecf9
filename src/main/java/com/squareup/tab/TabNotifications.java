/*
 * Builds and posts status-bar notifications for tabs, and turns taps on them back into screens.
 * updateForegroundNotifications keeps one ongoing foreground notification for the open tabs.
 * updateOneshotNotifications posts one dismissable notification per closed tab and remembers it by
 * tab id until removeOneShotNotification forgets it. Every tap opens RootActivity with one of two
 * extras; as an IntentInterceptor, this class then recognises those extras, maps them to the
 * target screen and strips them.
 */
package com.squareup.tab;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.inject.Inject;
import com.squareup.Amount;
import com.squareup.cardcase.R;
import com.squareup.cardcase.handler.IntentInterceptor;
import com.squareup.cardcase.ui.PickTabActivity;
import com.squareup.cardcase.ui.RootActivity;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Notification management for {@link TabMonitorService}.
 *
 * A single tab gets its own notification; multiple open tabs share a generic one.
 */
public class TabNotifications implements IntentInterceptor {
  private static final String EXTRA_MULTI_TAB_INTENT = "MULTI_TAB_INTENT";
  private static final String EXTRA_ACTIVE_TAB = "ACTIVE_TAB";

  private final NotificationManager notificationManager;
  private final TabUtil tabUtil;

  /**
   * Tab ids that already have a one-shot notification posted, so repeated updates with the same
   * closed tab notify it only once.
   */
  private final Map<String, Notification> oneshotNotifications;

  @Inject public TabNotifications(TabUtil tabUtil, NotificationManager notificationManager) {
    this.tabUtil = tabUtil;
    this.notificationManager = notificationManager;
    this.oneshotNotifications = new HashMap<String, Notification>();
  }

  /*
   *  IntentInterceptor
   */

  @Override public boolean canHandleIntent(Context context, Intent intent) {
    // True only for intents carrying either extra set by this class's notifications.
    return intent.hasExtra(EXTRA_MULTI_TAB_INTENT) || intent.hasExtra(EXTRA_ACTIVE_TAB);
  }

  /**
   * The multi-tab extra is checked first and leads to the tab picker. Otherwise the serialized tab
   * goes to TabUtil, which picks the merchant or payment screen by whether the tab is still open.
   */
  @Override public Intent generateIntent(Activity context, Intent intent) {
    if (intent.hasExtra(EXTRA_MULTI_TAB_INTENT)) {
      return new Intent(context, PickTabActivity.class);
    } else {
      return tabUtil.getIntentForTab(context, (Tab) intent.getSerializableExtra(EXTRA_ACTIVE_TAB));
    }
  }

  /**
   * Once both extras are removed, canHandleIntent returns false, so the same intent is not
   * redirected again.
   */
  @Override public void clearIntent(Intent intent) {
    intent.removeExtra(EXTRA_MULTI_TAB_INTENT);
    intent.removeExtra(EXTRA_ACTIVE_TAB);
  }

  /*
   *  Notification construction
   */

  public void updateForegroundNotifications(Service context, List<Tab> openTabs) {
    // Zero tabs leaves the notification null, which drops foreground state and removes its
    // notification. One tab gets a single-tab notification without auto-cancel or delete intent,
    // and two or more share the multi-tab one under the same fixed id.
    Notification notification = null;
    int openTabCount = openTabs.size();
    if (openTabCount == 1) {
      notification = singleTabNotification(context, openTabs.get(0), false);
    } else if (openTabCount > 1) {
      notification = multiTabNotification(context, openTabs);
    }
    if (notification == null) {
      context.stopForeground(true);
    } else {
      context.startForeground(R.id.tabservice_foreground_notification, notification);
    }
  }

  public void updateOneshotNotifications(Context context, List<Tab> closedTabs) {
    if (closedTabs.isEmpty()) return;
    for (Tab tab : closedTabs) {
      // Open tabs and tabs already in the map are skipped. The tab id serves as the notification
      // tag under a shared id, so each closed tab gets its own entry that can later be cancelled
      // by tag.
      if (!tab.isOpen() && !oneshotNotifications.containsKey(tab.getId())) {
        Notification n = singleTabNotification(context, tab, /*cancellable*/ true);
        notificationManager.notify(tab.getId(), R.id.tabservice_oneshot_notification, n);
        oneshotNotifications.put(tab.getId(), n);
      }
    }
  }

  public void removeOneShotNotification(Tab tab) {
    if (tab != null && oneshotNotifications.containsKey(tab.getId())) {
      // Cancelling with the same tag and id used when posting, then dropping the map entry, lets a
      // later update notify this tab again.
      notificationManager.cancel(tab.getId(), R.id.tabservice_oneshot_notification);
      oneshotNotifications.remove(tab.getId());
    }
  }

  private Notification singleTabNotification(Context context, Tab tab, boolean cancellable) {
    User merchant = tab.getMerchant();
    Resources resources = context.getResources();
    int icon;
    String title;
    String tickerText;
    // Cases are tried in order. A running tab with items shows its amount, a plain open tab shows
    // only the merchant, and an exception tab gets the error icon. Anything else is treated as
    // closed and shows the amount in both title and ticker.
    if (tab.isRunningWithItems()) {
      icon = R.drawable.notification_square;
      title = resources.getString(R.string.notification_running_tab_title);
      tickerText = resources.getString(R.string.notification_running_tab_status,
          Amount.of(tab.getAmountCents()).getFormatted(), merchant.getName());
    } else if (tab.isOpen()) {
      icon = R.drawable.notification_square;
      title = resources.getString(R.string.notification_opened_tab_title);
      tickerText = resources.getString(R.string.notification_opened_tab_status, merchant.getName());
    } else if (tab.isException()) {
      icon = R.drawable.notification_square_error;
      title = resources.getString(R.string.notification_error_tab_title);
      tickerText = resources.getString(R.string.notification_error_tab_status, merchant.getName());
    } else {
      icon = R.drawable.notification_square_okay;
      String amount = Amount.of(tab.getAmountCents()).getFormatted();
      title = resources.getString(R.string.notification_closed_tab_title, amount);
      tickerText = resources.getString(R.string.notification_closed_tab_status, merchant.getName(),
          amount);
    }

    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code, so a tap delivers the newest tab state.
    Intent tapAction = new Intent(context, RootActivity.class).putExtra(
        EXTRA_ACTIVE_TAB, tab).setAction(Intent.ACTION_MAIN);
    // A request code unique to the tab keeps the pending intents of different tabs from being merged.
    int requestCode = tab.getId().hashCode();
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, requestCode, tapAction, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification n = new Notification(icon, tickerText, System.currentTimeMillis());
    n.setLatestEventInfo(context, title, tickerText, contentIntent);

    // When cleared, tell the monitor service to forget this tab.
    if (cancellable) {
      Intent notificationDeleted = TabMonitorService.getForgetMonitoringIntent(context, tab);
      // Sent when the user clears the notification, and FLAG_ONE_SHOT lets it fire once.
      // FLAG_AUTO_CANCEL also removes the notification when it is tapped.
      PendingIntent deleteIntent =
          PendingIntent.getService(context, requestCode * -1, notificationDeleted,
              PendingIntent.FLAG_ONE_SHOT);
      n.flags |= Notification.FLAG_AUTO_CANCEL;
      n.deleteIntent = deleteIntent;
    }

    return n;
  }

  private Notification multiTabNotification(Context context, List<Tab> openTabs) {
    // Request code 0 is shared by every multi-tab notification, whose extra only points at the tab
    // picker.
    Intent tapAction = new Intent(context, RootActivity.class).putExtra(
        EXTRA_MULTI_TAB_INTENT, true).setAction(Intent.ACTION_MAIN);
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, 0, tapAction, PendingIntent.FLAG_UPDATE_CURRENT);

    int openTabCount = openTabs.size();
    String title = context.getString(R.string.notification_multiple_tab_title, openTabCount);
    String subtitle = joinTabs(openTabs, context.getString(R.string.tab_join_delimiter),
        context.getString(R.string.tab_join_final_delimiter));

    Notification n = new Notification(R.drawable.notification_square, title,
        System.currentTimeMillis());
    n.setLatestEventInfo(context, title, subtitle, contentIntent);
    return n;
  }

  /**
   * Joins a list of tabs into a nice string intended for feeding to user eyes:
   * "A, B, C and D"
   */
  static String joinTabs(List<Tab> openTabs, String delimiter, String finalDelimiter) {
    // The delimiter gets a trailing space and the final delimiter a space on each side, so A, B, C
    // with "," and "and" give "A, B and C". One tab gives "A" and an empty list gives "". Checking
    // hasNext after taking a name decides which separator goes before it.
    StringBuilder builder = new StringBuilder();
    Iterator<Tab> iter = openTabs.iterator();
    if (iter.hasNext()) {
      builder.append(iter.next().getMerchant().getName());
      while (iter.hasNext()) {
        Tab next = iter.next();
        if (iter.hasNext()) {
          builder.append(delimiter);
          builder.append(' ');
        } else {
          builder.append(' ');
          builder.append(finalDelimiter);
          builder.append(' ');
        }
        builder.append(next.getMerchant().getName());
      }
    }
    return builder.toString();
  }
}
