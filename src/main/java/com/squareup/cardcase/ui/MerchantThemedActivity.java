/*
 * Base activity that reads a merchant from its launching intent, picks a dark or light theme from
 * that merchant's color, and paints the action bar with the merchant's color. onCreate applies the
 * theme before the superclass runs and only afterwards fetches the action bar that the color
 * loader writes to. onNewIntent either drops the merchant or switches to the new one, keeping the
 * activity when the theme matches and handing off to restartWithNewTheme when it does not.
 * Subclasses can opt out of theming and can load the merchant photo as the action bar icon.
 */
package com.squareup.cardcase.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.image.BitmapCallback;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.util.Colors;

public abstract class MerchantThemedActivity extends AbstractCardCaseActivity {

  public static final String EXTRA_MERCHANT_TOKEN = "extra_merchant_token";
  public static final String EXTRA_MERCHANT = "com.squareup.cardcase.ui.MERCHANT";
  public static final String EXTRA_MERCHANT_ID = "com.squareup.cardcase.ui.MERCHANT_ID";

  protected static final int DARK_THEME = R.style.Theme_PayWithSquare_DarkMerchant;
  protected static final int LIGHT_THEME = R.style.Theme_PayWithSquare_LightMerchant;

  @Inject protected Authenticator authenticator;
  @Inject protected CardCaseBitmaps cardCaseBitmaps;

  protected ActionBar actionBar;
  protected User merchant;
  /**
   * Set only in onCreate when isMerchantThemed() is true and otherwise left at zero;
   * updateMerchant compares the new merchant's theme against it.
   */
  protected int currentTheme;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    merchant = getMerchant(getIntent());
    if (isMerchantThemed()) {
      // With no merchant in the intent the activity falls back to the dark theme.
      currentTheme = merchant == null ? DARK_THEME : getTheme(merchant);
      // Applied ahead of super.onCreate so the chosen theme is already in place while the
      // superclass sets the activity up.
      setTheme(currentTheme);
    }

    super.onCreate(savedInstanceState);
    // Fetched after super.onCreate and before the color is loaded, because
    // loadMerchantColorIntoActionBar writes to this field.
    actionBar = getSupportActionBar();
    loadMerchantColorIntoActionBar();
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    User newMerchant = getMerchant(newIntent);
    if (newMerchant == null) {
      // A new intent without a merchant only clears the field; the current intent and action bar
      // background are left as they are.
      merchant = null;
    } else {
      updateMerchant(newMerchant, newIntent);
    }
  }

  /**
   * Switches to the given merchant. If the merchant's theme differs from the current one,
   * the activity is restarted with the new theme.
   */
  protected void updateMerchant(User newMerchant, Intent newIntent) {
    merchant = newMerchant;
    int newTheme = getTheme(newMerchant);
    // Same theme: adopt the new intent so later getIntent() calls see it, then repaint the action
    // bar in place.
    if (newTheme == currentTheme) {
      setIntent(newIntent);
      loadMerchantColorIntoActionBar();
    } else {
        restartWithNewTheme(newIntent, newTheme);
    }
  }

  protected int getTheme(User merchant) {
    // Colors.isColorDark on the merchant chooses the theme, so onCreate and updateMerchant always
    // agree on it.
    return Colors.isColorDark(merchant) ? DARK_THEME : LIGHT_THEME;
  }

  /**
   * Subclasses return false to keep their own theme; setTheme is then skipped and currentTheme
   * stays zero.
   */
  protected boolean isMerchantThemed() {
    return true;
  }


  private void loadMerchantColorIntoActionBar() {
    if (merchant != null) {
      // A null merchant leaves whatever background the action bar already has.
      actionBar.setBackgroundDrawable(new MerchantColorBackground(merchant));
    }
  }

  protected void loadMerchantImageIntoActionBar() {
    // Needs a non-null merchant; the small image is fetched through the photo cache and becomes
    // the icon on success, while a failure is only logged as an exception.
    cardCaseBitmaps.getMerchantPhotoCache().fetch(merchant.getImages().getSmallImageUrl(), new BitmapCallback() {
      @Override public void bitmapAvailable(String url, Bitmap bitmap) {
        actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
      }

      @Override public void bitmapFailed(String url, String message) {
        SquareLog.error(new RuntimeException(String.format("Unable to load %s (%s)", url, message)));
      }
    });
  }


  /**
   * Static so other code can read the merchant from any intent; returns null when the extra is
   * absent.
   */
  public static User getMerchant(Intent intent) {
    return (User) intent.getSerializableExtra(EXTRA_MERCHANT);
  }
}
