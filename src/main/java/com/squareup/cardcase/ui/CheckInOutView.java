/*
 * Shows one merchant's check-in card in two states: check-in mode with a static map, merchant
 * image and check-in button, and cancel mode with the user's image, checkout text and tab
 * controls. Clicks become Listener calls; on check-in and cancel the view switches modes itself
 * before notifying. Callers must run init before setMerchant, then feed in location updates, the
 * merchant list, and tab changes through checkedIn and checkInCanceled. Device distance decides
 * whether check-in is allowed, and the current Tab decides whether cancel mode shows a checkout
 * prompt or the open tab's total.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.Amount;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.location.PayLocations;
import com.squareup.image.BitmapCallback;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabUtil;
import com.squareup.util.Objects;
import com.squareup.widgets.maps.Marker;
import com.squareup.widgets.maps.StaticMapView;

public class CheckInOutView extends RelativeLayout implements OnClickListener {
  /**
   * Receives every user action; each call carries the merchant currently shown.
   */
  public interface Listener {
    void merchantIconClicked(User merchant);
    void mapClicked(User merchant);
    void checkInClicked(User merchant);
    void tooFarClicked(User merchant);
    void openTabAmountClicked(User merchant);
    void cancelClicked(User merchant, Tab tab);
  }

  /**
   * Non-null only while a delayed switch to cancel mode is pending; checkedIn reads it so as not
   * to switch early.
   */
  private CountDownTimer openTabTimer;
  private Location deviceLocation;

  private Listener listener;
  private User merchant;
  /**
   * Null means not checked in; set by checkedIn and cleared by checkInCanceled.
   */
  private Tab tab;
  private CardCaseMerchants merchants;
  private CardCaseBitmaps bitmaps;
  private TabUtil tabUtil;

  final View merchantSection;
  final Button checkInButton;
  final ImageView merchantImage;

  final View userSection;
  final ImageView userImageView;
  final Button cancelCheckIn;

  final View textSection;
  final TextView atCheckoutSay;
  final TextView openTabAmount;
  final Button viewOpenTabButton;

  final StaticMapView mapContainer;

  // Slider animations
  final Animation mapInAnimation;
  final Animation mapOutAnimation;
  final Animation leftInAnimation;
  final Animation leftOutAnimation;
  final Animation rightInAnimation;
  final Animation rightOutAnimation;

  public CheckInOutView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflates with this view as root, so the lookups below find the layout's children.
    inflater.inflate(R.layout.check_in_out, this, true);

    merchantSection = findViewById(R.id.merchant_section);
    checkInButton = (Button) findViewById(R.id.check_in);
    merchantImage = (ImageView) findViewById(R.id.merchant_image);

    userSection = findViewById(R.id.user_section);
    userImageView = (ImageView) findViewById(R.id.account_user_image);
    cancelCheckIn = (Button) findViewById(R.id.cancel_check_in);

    textSection = findViewById(R.id.checkout_text_section);
    atCheckoutSay = (TextView) findViewById(R.id.at_checkout_say);
    openTabAmount = (TextView) findViewById(R.id.open_tab_amount);
    viewOpenTabButton = (Button) findViewById(R.id.view_open_tab_button);

    mapContainer = (StaticMapView) findViewById(R.id.map_container);

    mapInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_in_from_top);
    mapOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_out_to_top);

    leftInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_in_from_left);
    leftOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_out_to_left);
    rightInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_in_from_right);
    rightOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.core_slide_out_to_right);
  }

  /**
   * Must run before setMerchant, which uses bitmaps, and before location or tab updates, which use
   * tabUtil.
   */
  public void init(Listener listener, User loggedInUser, Location deviceLocation, CardCaseBitmaps bitmaps, TabUtil tabUtil) {
    this.listener = listener;
    this.deviceLocation = deviceLocation;
    this.bitmaps = bitmaps;
    this.tabUtil = tabUtil;

    // The view-open-tab button is registered later, in configureOpenTabDetails, once an open tab
    // exists.
    merchantImage.setOnClickListener(this);
    checkInButton.setOnClickListener(this);
    cancelCheckIn.setOnClickListener(this);
    mapContainer.setOnClickListener(this);

    atCheckoutSay.setText(getContext().getString(R.string.tab_monitor_checkout_name, loggedInUser.getName()));

    showCheckInMode(false);
  }

  public void setMerchant(User merchant) {
    this.merchant = merchant;
    // Refreshes the map, button text and background for the new merchant; the image arrives
    // asynchronously.
    buildMap();
    updateCheckInButtonText();
    updateCheckInButtonBackground();
    bitmaps.getMerchantDetailCache().fetch(merchant.getImages().getSmallImageUrl(), new BitmapCallback() {
      @Override
      public void bitmapAvailable(String url, Bitmap bitmap) {
        merchantImage.setImageBitmap(bitmap);
      }

      @Override
      public void bitmapFailed(String url, String errorMessage) {
        // Failures are only logged; the image view keeps whatever it showed before.
        String formattedMessage = String.format("Unable to load %s (%s)", url, errorMessage);
        SquareLog.error(new RuntimeException(formattedMessage));
      }
    });
  }

  public void setMerchants(CardCaseMerchants merchants) {
    this.merchants = merchants;

    // The merchant list may arrive before or after setMerchant, so both paths refresh the
    // background.
    updateCheckInButtonBackground();
  }

  private void updateCheckInButtonBackground() {
    // Needs both the merchant and the list; until then the button keeps the background it has.
    if (merchant != null && merchants != null) {
      MerchantCard merchantCard = merchants.getMerchantCard(merchant);

      // A merchant with no card counts as not a geofence.
      final boolean isGeofence = merchantCard != null && merchantCard.isGeofence();

      checkInButton.setBackgroundResource(isGeofence ?
          R.drawable.checkin_autotab_button_selector :
          R.drawable.checkin_button_selector);
    }
  }

  private void updateCheckInButtonText() {
    final PayLocations.TabDistance tabDistance = PayLocations.tabDistance(deviceLocation, merchant);
    // In range, the button reads check in but is enabled only when there is no tab and tabUtil
    // allows it; out of range it shows the distance and stays disabled.
    if (tabDistance.isWithinRange()) {
      checkInButton.setText(R.string.check_in);
      checkInButton.setEnabled(tab == null && tabUtil.canUserOpenTabAtMerchant(merchant));
    } else {
      checkInButton.setText(tabDistance.getDisplayDistance());
      checkInButton.setEnabled(false);
    }
  }

  public void updateUserImage(Bitmap bitmap) {
    userImageView.setImageBitmap(bitmap);
  }

  private void buildMap() {
    // Without a merchant location the map data is not set.
    if (merchant.getLocation() != null) {
      Marker merchantOverlay = new Marker(merchant.getLocation());
      mapContainer.setData(bitmaps.mediumDownloader(), merchantOverlay);
    }
  }

  public void updateLocation(Location deviceLocation) {
    this.deviceLocation = deviceLocation;
    // Only the button depends on distance, so nothing else is refreshed.
    updateCheckInButtonText();
  }

  public void checkedIn(Tab tab) {
    this.tab = tab;

    configureOpenTabDetails();

    // If a delayed switch is pending, its onFinish changes the mode instead; otherwise the switch
    // happens at once, without animation.
    if (openTabTimer == null) {
      showCancelMode(false);
    }
  }

  public void checkInCanceled(Tab closedTab) {
    // Resets when either tab is unknown or the ids match; a close for a different tab leaves this
    // view as it is.
    if (closedTab == null || tab == null || Objects.equal(closedTab.getId(), tab.getId())) {
      tab = null;
      showCheckInMode(false);
    }
  }

  @Override public void onClick(View view) {
    if (listener != null) {
      // The last two branches handle the check-in button, the only other registered view.
      if (view == merchantImage) {
        listener.merchantIconClicked(merchant);
      } else if (view == mapContainer) {
        listener.mapClicked(merchant);
      } else if (view == viewOpenTabButton) {
        listener.openTabAmountClicked(merchant);
      } else if (view == cancelCheckIn) {
        // The mode flips first, before the listener hears of the action.
        showCheckInMode(true);
        listener.cancelClicked(merchant, tab);
      } else if (isInCheckInRange()) {
        // showCancelMode runs while tab is still null, so the cancel button stays disabled until
        // checkedIn supplies a tab.
        showCancelMode(true);
        listener.checkInClicked(merchant);
      } else {
        listener.tooFarClicked(merchant);
      }
    }
  }

  private boolean isInCheckInRange() {
    return PayLocations.tabDistance(deviceLocation, merchant).isWithinRange();
  }

  public boolean isCheckedIn() {
    return tab != null;
  }

  public void animateToCancelMode() {
    final int delayInMillis = getResources().getInteger(R.integer.animate_to_cancel_mode_delay);
    // With Long.MAX_VALUE as the tick interval no tick occurs; the timer only delays onFinish by
    // the configured milliseconds.
    openTabTimer = new CountDownTimer(delayInMillis, Long.MAX_VALUE) {
      @Override public void onTick(long millisUntilFinished) {
      }

      @Override public void onFinish() {
        // Cleared before switching, so a later checkedIn switches directly.
        openTabTimer = null;
        showCancelMode(true);
      }
    };
    openTabTimer.start();
  }

  public void showCheckInMode() {
    showCheckInMode(false);
  }

  public void showCancelMode() {
    showCancelMode(false);
  }

  private void showCheckInMode(boolean withAnimation) {
    // Refreshes the button's text and enabled state, since the tab may just have been cleared.
    updateCheckInButtonText();
    // visibility
    mapContainer.setVisibility(VISIBLE);
    merchantSection.setVisibility(VISIBLE);
    textSection.setVisibility(GONE);
    userSection.setVisibility(GONE);

    // Clears open-tab text left over from cancel mode.
    openTabAmount.setText("");
    viewOpenTabButton.setVisibility(GONE);

    // animation
    if (withAnimation) {
      merchantSection.startAnimation(leftInAnimation);
      userSection.startAnimation(rightOutAnimation);
      mapContainer.startAnimation(mapInAnimation);
      textSection.startAnimation(leftOutAnimation);
    }
  }

  private void showCancelMode(boolean withAnimation) {
    // text
    cancelCheckIn.setEnabled(tab != null);
    configureOpenTabDetails();

    // visibility
    textSection.setVisibility(VISIBLE);
    mapContainer.setVisibility(GONE);
    merchantSection.setVisibility(GONE);
    userSection.setVisibility(VISIBLE);

    // animation
    if (withAnimation) {
      textSection.startAnimation(leftInAnimation);
      mapContainer.startAnimation(mapOutAnimation);
      merchantSection.startAnimation(leftOutAnimation);
      userSection.startAnimation(rightInAnimation);
    }
  }

  private void configureOpenTabDetails() {
    if (tab != null) {
      // A running tab with items shows the amount and the view button; otherwise the checkout
      // prompt shows.
      boolean isOpenTab = tab.isRunningWithItems();
      atCheckoutSay.setVisibility(isOpenTab ? GONE : VISIBLE);
      openTabAmount.setVisibility(isOpenTab ? VISIBLE : GONE);
      viewOpenTabButton.setVisibility(isOpenTab ? VISIBLE : GONE);

      if (isOpenTab) {
        openTabAmount.setText(getContext().getString(R.string.opentab_message, merchant.getName()));
        // The tab's cents are wrapped in Amount to get the display string for the total.
        String openTabAmountStr = Amount.of(tab.getAmountCents()).getFormatted();
        viewOpenTabButton.setText(getContext().getString(R.string.opentab_total, openTabAmountStr));
        // Registered here because init does not wire this button.
        viewOpenTabButton.setOnClickListener(this);
      }

      // An open tab offers to close, and one without running items offers to cancel the check-in.
      cancelCheckIn.setText(isOpenTab ? R.string.check_in_close : R.string.check_in_cancel);
    }
  }
}
