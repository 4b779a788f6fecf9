/*
 * Drives the back-of-card options menu for one merchant. createMenu inflates the menu, keeps the
 * favorite, shortcut and share items, and hooks the share provider. updateMenuItems stores the
 * current merchant and refreshes the share intent, shortcut state and favorite icon; it does
 * nothing until createMenu has run. handleMenuClick acts on the stored merchant, toggling
 * favorites or confirming a home-screen shortcut, and returns false for any other item. Factory
 * supplies the injected CardActions and TabUtil.
 */
package com.squareup.cardcase.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.AnalyticsHolder;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.server.User;
import com.squareup.tab.TabUtil;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.SquareActivity;
import com.actionbarsherlock.widget.ShareActionProvider;

import javax.inject.Inject;

public class CardOptionsMenu implements ShareActionProvider.OnShareTargetSelectedListener {
  private SquareActivity activity;
  private CardActions actions;
  private TabUtil tabUtil;

  private Menu optionsMenu;
  private MenuItem toggleFavoriteItem;
  private MenuItem shortcutItem;
  private MenuItem shareItem;

  private ShareActionProvider shareProvider;

  private int iconIsFavorite;
  private int iconAddFavorite;
  private int iconAddShortcut;

  private User merchant;

  protected CardOptionsMenu(SquareActivity activity, CardActions cardActions, TabUtil tabUtil) {
    this.activity = activity;
    this.actions = cardActions;
    this.tabUtil = tabUtil;

    // The icon resource ids come from the current theme's PayWithSquare attributes and fall back
    // to 0 when an attribute is unset. The TypedArray is recycled once the three ids are read.
    TypedArray payWithSquare =
        activity.obtainStyledAttributes(R.styleable.PayWithSquare);

    iconIsFavorite = payWithSquare.getResourceId(R.styleable.PayWithSquare_iconIsFavorite, 0);
    iconAddFavorite = payWithSquare.getResourceId(R.styleable.PayWithSquare_iconAddFavorite, 0);
    iconAddShortcut = payWithSquare.getResourceId(R.styleable.PayWithSquare_iconAddShortcut, 0);
    payWithSquare.recycle();
  }

  public void createMenu(Menu menu) {
    this.optionsMenu = menu;
    inflateMenu(menu);
    toggleFavoriteItem = menu.findItem(R.id.menu_favorites_toggle);
    shortcutItem = menu.findItem(R.id.menu_add_shortcut);
    shareItem = menu.findItem(R.id.menu_share_card);

    // The provider can be null, so share wiring is skipped in that case here and in
    // updateMenuItems.
    shareProvider = (ShareActionProvider) shareItem.getActionProvider();
    if (shareProvider != null) {
      shareProvider.setOnShareTargetSelectedListener(this);
    }
  }

  public void updateMenuItems(User merchant, CardCaseMerchants favoriteMerchants) {
    this.merchant = merchant;
    // optionsMenu is null before createMenu, and the cached items are used only when it is set.
    // The merchant is still stored, so a later click can use it.
    if (optionsMenu != null) {
      if (shareProvider != null) {
        shareProvider.setShareIntent(actions.createShareCardIntent(merchant));
      }

      shortcutItem.setEnabled(tabUtil.canUserOpenTabAtMerchant(merchant));
      shortcutItem.setIcon(iconAddShortcut);

      // The favorite toggle is enabled only when both the merchant and the favorites set exist.
      // Otherwise it shows the add-favorite icon.
      boolean merchantValid = merchant != null && favoriteMerchants != null;

      toggleFavoriteItem.setEnabled(merchantValid);
      if (merchantValid) {
        boolean isFavorite = favoriteMerchants.contains(merchant);
        toggleFavoriteItem.setIcon(isFavorite ? iconIsFavorite : iconAddFavorite);
      } else {
        toggleFavoriteItem.setIcon(iconAddFavorite);
      }
    }
  }

  protected void inflateMenu(Menu menu) {
    activity.getSupportMenuInflater().inflate(R.menu.back_of_card, menu);
  }

  @Override public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
    ComponentName name = intent.getComponent();
    // The share event is logged only when the chosen intent names an explicit component, since its
    // class and package are recorded.
    if (name != null) {
      AnalyticsHolder.getAnalytics().log("evt_share_card", //
          "intent_component_name", intent.getComponent().getClassName(), //
          "intent_component_package", intent.getComponent().getPackageName());
    }
    return false;
  }

  public boolean handleMenuClick(Context context, MenuItem item, CardCaseMerchants favoriteMerchants) {
    boolean handled = true;
    final int id = item.getItemId();
    if (id == R.id.menu_favorites_toggle) {
      actions.doToggleFavorites(activity, merchant, favoriteMerchants);
    } else if (id == R.id.menu_add_shortcut) {
      // Adding a shortcut needs confirmation. The positive button's listener is wrapped to log
      // "shortcut_add" before calling addShortcut; the negative button is wrapped with no listener
      // of its own to wrap, under "cancel_shortcut_add".
      new HoloAlertDialog.Builder(context)
          .setCancelable(true)
          .setTitle(R.string.shortcut_add_title)
          .setMessage(context.getString(R.string.shortcut_confirm_message, merchant.getName()))
          .setPositiveButton(R.string.shortcut_confirm_button,
              AnalyticsOnClickListener.wrapAnalytics(context, "shortcut_add", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  actions.addShortcut(merchant);
                }
              }))
          .setNegativeButton(R.string.cancel,
              AnalyticsOnClickListener.wrapAnalytics(context, "cancel_shortcut_add", null))
          .show();
    } else {
      // Returning false tells the caller the item was not one of these two, so it can fall through
      // to other handling.
      handled = false;
    }
    return handled;
  }

  /**
   * The injected dependencies are held here so a menu can be created for whichever activity asks,
   * without injecting the activity itself.
   */
  public static class Factory {
    private CardActions cardActions;
    private TabUtil tabUtil;

    @Inject public Factory(CardActions cardActions, TabUtil tabUtil) {
      this.cardActions = cardActions;
      this.tabUtil = tabUtil;
    }

    public CardOptionsMenu create(SquareActivity activity) {
      return new CardOptionsMenu(activity, cardActions, tabUtil);
    }
  }
}
