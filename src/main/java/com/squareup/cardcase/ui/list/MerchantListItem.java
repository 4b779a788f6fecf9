/*
 * Renders one merchant row in a list and routes its taps to a Listener. The row is a flipper with
 * a normal child and a revealed child, toggled by long press. An inner button flipper shows a
 * check-in, close-tab or cancel button, or else a distance with a badge, depending on location,
 * range and open tab. Rows come from create, which sets the listener, bitmap fetcher and badge
 * flag after inflation. update must run before any click or bitmap callback, because those read
 * the merchant it stores.
 */
package com.squareup.cardcase.ui.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.cardcase.R;
import com.squareup.cardcase.location.PayLocations;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.server.LatLong;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.ui.Views;
import com.squareup.widgets.SafeViewFlipper;

public class MerchantListItem extends SafeViewFlipper implements BitmapCallback {

  /**
   * Each method matches one action on the row; onReveal hands over the row itself, while
   * onUnreveal carries no argument.
   */
  public interface Listener {
    void viewMerchant(User merchant, boolean showMenu);
    void cancelCheckIn(User merchant);
    void closeTab(User merchant, Tab tab);
    void checkIn(User merchant);
    void onToggleFavorite(User merchant);
    void onShare(User merchant);
    void onReveal(MerchantListItem item);
    void onUnreveal();
  }

  private ImageView badge;
  private SafeViewFlipper buttonFlipper;
  private Button checkinButton;
  private Button closeButton;
  private Button cancelButton;
  private TextView distance;
  private ImageView merchantImage;
  private TextView merchantName;
  private Listener listener;
  private User merchant;
  private Tab openTab;
  private ImageButton favoritesButton;
  private ImageButton shareButton;
  /**
   * When true, favorite status alone shows no badge; the auto-tab badge still appears.
   */
  private boolean hideFavoriteBadge;
  private BitmapFetcher bitmapSource;

  /**
   * Passing root with attach false supplies layout parameters without adding the view. The fields
   * are set only after inflation, so they are still null while onFinishInflate runs.
   */
  public static MerchantListItem create(ViewGroup root, LayoutInflater inflater, Listener listener,
      BitmapFetcher bitmapSource, boolean hideFavoriteBadge) {
    MerchantListItem view =
        (MerchantListItem) inflater.inflate(R.layout.merchant_list_item, root, false);
    view.bitmapSource = bitmapSource;
    view.listener = listener;
    view.hideFavoriteBadge = hideFavoriteBadge;
    return view;
  }

  public MerchantListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    Resources resources = context.getResources();

    // Both fades use the platform's short animation time and play whenever the row flips between
    // its children.
    Animation inAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
    inAnimation.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
    setInAnimation(inAnimation);

    Animation outAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    outAnimation.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
    setOutAnimation(outAnimation);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    merchantName = (TextView) findViewById(R.id.merchant_name);
    distance = (TextView) findViewById(R.id.distance);
    badge = (ImageView) findViewById(R.id.badge);
    merchantImage = (ImageView) findViewById(R.id.image);
    buttonFlipper = (SafeViewFlipper) findViewById(R.id.button_flipper);

    checkinButton = (Button) findViewById(R.id.checkin_button);

    cancelButton = (Button) findViewById(R.id.cancel_button);
    closeButton = (Button) findViewById(R.id.close_tab_button);

    // Non-focusable buttons leave focus and item clicks with the row rather than its buttons.
    checkinButton.setFocusable(false);
    cancelButton.setFocusable(false);
    closeButton.setFocusable(false);

    favoritesButton = (ImageButton) findViewById(R.id.favorites_button);
    shareButton = (ImageButton) findViewById(R.id.share_button);

    // One listener serves the row and every button, and onClick tells them apart by identity.
    InternalClickListener internalClickListener = new InternalClickListener();

    setOnClickListener(internalClickListener);
    setOnLongClickListener(internalClickListener);

    checkinButton.setOnClickListener(internalClickListener);
    closeButton.setOnClickListener(internalClickListener);
    cancelButton.setOnClickListener(internalClickListener);
    favoritesButton.setOnClickListener(internalClickListener);
    shareButton.setOnClickListener(internalClickListener);
  }

  /**
   * canOpenTab enables or disables all three action buttons together, whichever of them is shown.
   */
  public void update(User merchant, Location location,
      boolean canOpenTab, Tab tab, boolean isFavorite, boolean isAutorizedForAutoTab) {

    this.merchant = merchant;
    this.openTab = tab;

    checkinButton.setEnabled(canOpenTab);
    cancelButton.setEnabled(canOpenTab);
    closeButton.setEnabled(canOpenTab);

    // Clears a touch delegate left from an earlier bind before a branch below may expand a
    // button's touch area.
    buttonFlipper.setTouchDelegate(null);

    final LatLong merchantLatLong = merchant.getLocation();

    // Both locations are needed to measure range. For example, with no tab, a merchant in range
    // gets the check-in button, and an out-of-range merchant gets the distance and badge.
    if (location != null && merchantLatLong != null) {
      if (tab != null) {
        // With an open tab, show the close button if it has items, else the cancel button.
        boolean showCloseButton = tab.isRunningWithItems();
        buttonFlipper.setDisplayedChildById(
            showCloseButton ? R.id.close_tab_button : R.id.cancel_button);
        Views.expandTouchArea(buttonFlipper, showCloseButton ? closeButton : cancelButton);
      } else {
        PayLocations.TabDistance tabDistance = PayLocations.tabDistance(location, merchant);
        if (tabDistance.isWithinRange()) {
          // In list context, display the checkin button if in range.
          buttonFlipper.setDisplayedChildById(R.id.checkin_button);

          // Keep the button's padding across the background change.
          int paddingBottom = checkinButton.getPaddingBottom();
          int paddingTop = checkinButton.getPaddingTop();
          int paddingLeft = checkinButton.getPaddingLeft();
          int paddingRight = checkinButton.getPaddingRight();
          // The padding values are read before this call because replacing the background can also
          // replace the padding.
          checkinButton.setBackgroundResource(isAutorizedForAutoTab
              ? R.drawable.autotabon_button_selector
              : R.drawable.checkin_button_selector);
          checkinButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
          Views.expandTouchArea(buttonFlipper, checkinButton);
        } else {
          // In list context, display the distance and badge if out of range.
          buttonFlipper.setDisplayedChildById(R.id.distance_and_badge);
          // Auto-tab takes precedence: authorized and favorite shows the auto check-in icon, and
          // favorite alone shows the favorite icon unless hideFavoriteBadge is true, in which case
          // the badge is hidden.
          if (isAutorizedForAutoTab || (!hideFavoriteBadge && isFavorite)) {
            badge.setVisibility(View.VISIBLE);
            badge.setImageResource(isAutorizedForAutoTab
                ? R.drawable.directory_auto_check_in
                : R.drawable.directory_favorite);
          } else {
            badge.setVisibility(View.GONE);
          }
          distance.setText(tabDistance.getDisplayDistance());
        }
      }
    } else {
      // The text is cleared so that no distance from an earlier bind stays on the row.
      distance.setText("");
      buttonFlipper.setDisplayedChildById(R.id.distance);
    }

    favoritesButton.setImageResource(isFavorite ? R.drawable.action_bar_is_favorite
        : R.drawable.action_bar_add_favorite);

    merchantName.setText(merchant.getName());
    // The placeholder is set before fetching, so while the new image loads the row never shows an
    // earlier merchant's photo.
    merchantImage.setImageResource(R.drawable.photo_placeholder);
    bitmapSource.fetch(merchant.getImages().getSmallImageUrl(), this);
  }

  @Override public void bitmapAvailable(String url, Bitmap bitmap) {
    // If update has since moved the row to another merchant, a callback for the previous URL fails
    // this check and is dropped.
    if (url.equals(merchant.getImages().getSmallImageUrl())) {
      merchantImage.setImageBitmap(bitmap);
    }
  }

  /**
   * A failed fetch leaves the placeholder in place.
   */
  @Override public void bitmapFailed(String url, String message) {
  }

  public void reveal() {
    // The whole row flips here, unlike update, which flips only the inner button flipper.
    setDisplayedChildById(R.id.revealed_item);
    listener.onReveal(this);
  }

  public void unreveal() {
    setDisplayedChildById(R.id.normal_list_item);
    listener.onUnreveal();
  }

  public boolean isRevealed() {
    return getDisplayedChildId() == R.id.revealed_item;
  }

  private class InternalClickListener implements OnClickListener, OnLongClickListener {
    @Override
    public void onClick(View view) {

      // Buttons are matched first; any other view that reaches the final branch is the row itself.
      if (view == cancelButton) {
        listener.cancelCheckIn(merchant);
      } else if (view == closeButton) {
        listener.closeTab(merchant, openTab);
      } else if (view == checkinButton) {
        listener.checkIn(merchant);
      } else if (view == favoritesButton) {
        listener.onToggleFavorite(merchant);
      } else if (view == shareButton) {
        listener.onShare(merchant);
      } else {
        // Tapping a revealed row only hides its revealed child; tapping a normal row opens the
        // merchant with showMenu false.
        if (isRevealed()) {
          unreveal();
        } else {
          listener.viewMerchant(merchant, false);
        }
      }
    }

    @Override
    public boolean onLongClick(View v) {
      if (isRevealed()) {
        unreveal();
      } else {
        reveal();
      }
      // Returning true consumes the long press, so no click follows it.
      return true;
    }
  }

}
