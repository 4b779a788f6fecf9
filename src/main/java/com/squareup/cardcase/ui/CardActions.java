/*
 * Carries out card actions for a merchant on the user's favorites: toggling a favorite, turning
 * geofence auto-tab on or off, building a share intent and adding a home-screen shortcut. Adding
 * or removing a favorite logs an analytics event, updates the CardCaseMerchants store and shows a
 * toast through the application context. Removing a card that has geofencing on goes through a
 * confirmation dialog first, and its confirm button calls back into removeFavorite. Auto-tab
 * changes to an existing card are synced locally and then sent to the tab service.
 */
package com.squareup.cardcase.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.squareup.AnalyticsService;
import com.squareup.Application;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.geofences.CardsGeofences;
import com.squareup.cardcase.handler.LauncherMerchantHandler;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.image.BitmapCallback;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.SingleServerCard;
import com.squareup.server.cardcase.TabService;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.SquareActivity;

import javax.inject.Inject;

/**
 * Provides handlers for menus, or things people can do with cards other than showing them.
 *
 */
public class CardActions {
  public static final String TEXT_PLAIN = "text/plain";
  /**
   * Broadcast action used by installShortcut; a launcher that listens for it creates the shortcut.
   */
  public static final String INSTALL_SHORTCUT_ACTION =
      "com.android.launcher.action.INSTALL_SHORTCUT";

  /**
   * Application context, used for toasts, resources and broadcasts, so none of these uses holds an
   * activity.
   */
  private Context appContext;
  private CardCaseBitmaps bitmaps;
  private AnalyticsService analytics;
  private CardsGeofences geofences;
  private TabService tabService;

  @Inject
  public CardActions(@Application Context appContext,
      CardCaseBitmaps bitmaps,
      AnalyticsService analytics,
      CardsGeofences geofences,
      TabService tabService) {

    this.appContext = appContext;
    this.bitmaps = bitmaps;
    this.analytics = analytics;
    this.geofences = geofences;
    this.tabService = tabService;
  }


  /**
   * Toggle the favorite status of the merchant, pop-up a dialog
   * explaining the consequences if the favorite has associated
   * geofences.
   */
  public void doToggleFavorites(final SquareActivity activity,
      final User merchant,
      final CardCaseMerchants favorites) {
    // A null favorites store makes every favorites action here a no-op, including the toast.
    if (favorites != null) {
      final MerchantCard keptCard = favorites.getMerchantCard(merchant);

      if (keptCard != null) {
        final boolean isGeofence = keptCard.isGeofence();

        // Geofenced cards need explicit confirmation, and the dialog, not this method, performs
        // the removal.
        if (isGeofence) {
          activity.manage(new ConfirmGeofenceRemovalDialogFactory(activity, merchant, favorites)).show();
        } else {
          removeFavorite(merchant, favorites);
        }
      } else {
        addFavorite(merchant, favorites);
      }
    }
  }

  /**
   * Adds the merchant as a favorite.
   *
   */
  public void addFavorite(User merchant, CardCaseMerchants favorites) {
    if (favorites != null) {
      analytics.log("evt_merchant_favorited", "merchantId", merchant.getId());
      // False marks the new card as not geofenced, unlike the auto-tab path in setAutoTab.
      favorites.keepCard(merchant, false);
      Toast.makeText(appContext, appContext.getString(R.string.card_saved, merchant.getName()), Toast.LENGTH_SHORT).show();
    }
  }
 
  public void removeFavorite(User merchant, CardCaseMerchants favorites) {
    if (favorites != null) {
      analytics.log("evt_merchant_unfavorited", "merchantId", merchant.getId());
      favorites.remove(merchant);
      Toast.makeText(appContext, appContext.getString(R.string.card_removed, merchant.getName()), Toast.LENGTH_SHORT).show();
    }
  }

  public Intent createShareCardIntent(User merchant) {
    if (merchant == null) {
      return null;
    }

    Resources r = appContext.getResources();
    // The subject uses the trimmed name as it is; only the message gets the trailing-period
    // removal below.
    String name = merchant.getName().trim();
    String subject = r.getString(R.string.share_card_subject, name);
    // The message includes the merchant's name; drop a trailing period before inserting it.
    if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
    // For example, the name "Main St. Deli Co." gives a subject containing "Main St. Deli Co." and
    // a message containing "Main St. Deli Co". Only one trailing period is removed.
    String message = r.getString(R.string.share_card_message, name, merchant.getShortUrl());
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(TEXT_PLAIN);
    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    return shareIntent;
  }

  /**
   * Attempts to load the merchant's image bitmap and create accompanying Intent
   * that will be used to create an Android Home screen shortcut.
   *
   */
  public void addShortcut(final User merchant) {
    final String imageUri = merchant.getImages().getSmallImageUrl();
    // Loading is asynchronous. The shortcut is installed only from the success callback, and a
    // failed load just shows a toast.
    bitmaps.getMerchantListCache().fetch(imageUri, new BitmapCallback() {
      @Override public void bitmapAvailable(String uri, Bitmap bitmap) {
        // getDimension returns pixels as a float, and the cast truncates, so 72.0 becomes 72. Both
        // sides use iconSize, so the scaled icon is square whatever the source shape.
        int iconSize = (int) appContext.getResources().getDimension(android.R.dimen.app_icon_size);

        // Scale the Bitmap instance to the device's launcher icon size.
        bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        Intent shortcutIntent = LauncherMerchantHandler.getStartTabShortcutIntent(appContext, merchant);
        installShortcut(shortcutIntent, bitmap, merchant.getName());
      }

      @Override public void bitmapFailed(String uri, String errorMsg) {
        Toast.makeText(appContext, R.string.shortcut_no_image_found, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Sends a broadcast allowing the Home application to create a Shortcut in their Home screen.
   */
  private void installShortcut(Intent shortcutIntent, Bitmap icon, String merchantName) {
    Intent installShortcutIntent = new Intent();
    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, merchantName);
    installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
    installShortcutIntent.setAction(INSTALL_SHORTCUT_ACTION);
    // The broadcast is fire-and-forget, and nothing here learns whether a launcher created the
    // shortcut.
    appContext.sendBroadcast(installShortcutIntent);
  }



  /**
   * Sets whether the merchant should be auto-tabbed or not
   * via geofencing
   *
   */
  public void setAutoTab(Context context, boolean checked, final User merchant, final CardCaseMerchants favorites) {
    if (favorites != null) {
      // The first-time notice appears only when enabling. The flag is set before the dialog shows,
      // so later enables skip it even if this dialog is dismissed at once.
      if (checked && !geofences.hasSetGeofencesBefore()) {
        geofences.setShownGeofencesBefore(true);
        new HoloAlertDialog.Builder(context)
            .setTitle(R.string.auto_tab_first_enabling_title)
            .setMessage(R.string.auto_tab_first_enabling)
            .setPositiveButton(android.R.string.ok, null)
            .show();
      }

      final MerchantCard merchantCard = favorites.getMerchantCard(merchant);

      // With no kept card, checking keeps a new card already flagged as a geofence, and unchecking
      // does nothing.
      if (merchantCard == null) {
        if (checked) {
          favorites.keepCard(merchant, true /* added as geofence */);
        }
      } else {
        merchantCard.setGeofence(checked);
        // The local store is synced before the server update. The server callback only logs
        // failures, so a failed put leaves the local flag changed.
        favorites.sync();

        tabService.putMerchantCard(new SingleServerCard(merchantCard),
            merchantCard.getId(),
            new ErrorLoggingCallback<>("Updating MerchantCard#geofencing"));
      }
      // This is logged whenever favorites is non-null, even when unchecking a card that was never
      // kept.
      analytics.log(String.format(checked ? "evt_autotab_added" : "evt_autotab_removed"), "merchantId", merchant.getId());
    }
  }

  /**
   * Dialog that alerts the user they are about to remove something important
   */
  private class ConfirmGeofenceRemovalDialogFactory implements DialogFactory {
    private Context context;
    private User merchant;
    private CardCaseMerchants favorites;

    public ConfirmGeofenceRemovalDialogFactory(Context context, User merchant, CardCaseMerchants favorites) {
      this.context = context;
      this.merchant = merchant;
      this.favorites = favorites;
    }

    /*
      Creates a {@link HoloAlertDialog} used to disambiguate when a user attempts to remove a 
      geofenced merchant card.
     */
    @Override public Dialog newDialog(final ManagedDialog managedDialog) {
      // Confirm removes the favorite and dismisses the managed dialog, while cancel only
      // dismisses. Both clicks are wrapped to log analytics under their button names. The factory
      // is an inner class, so the confirm handler can reach the enclosing removeFavorite.
      return new HoloAlertDialog.Builder(context)
          .setTitle(R.string.remove_are_you_sure)
          .setMessage(R.string.remove_merchant_message_geofencing)
          .setPositiveButton(R.string.remove,
            AnalyticsOnClickListener.wrapAnalytics(context, "confirm_remove_card_button", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                removeFavorite(merchant, favorites);
                managedDialog.dismiss();
              }
            }))
          .setNegativeButton(R.string.cancel,
            AnalyticsOnClickListener.wrapAnalytics(context, "confirm_remove_card_cancel_button", managedDialog.dialogClickDismisser()))
          .create();
    }
  }
}
