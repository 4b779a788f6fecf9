/*
 * Drives the auto tab switch and its help text for one merchant card. onMerchantCard and
 * cardsUpdated store their data and both call updateLayout, which decides visibility, checked and
 * enabled state, and which help to show. Toggling the switch goes to CardActions.setAutoTab with
 * the stored merchant and merchant list. Instances come from the nested Factory, which adds the
 * injected services to the caller's views.
 */
package com.squareup.tab;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.CardActions;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.holocompat.HoloSwitch;
import com.squareup.server.User;
import com.squareup.user.Account;

public class AutoTabControl implements CompoundButton.OnCheckedChangeListener {

  private final WifiManager wifiManager;
  private final ContinuousLocationMonitor locationMonitor;
  private final Authenticator authenticator;

  final View containingView;
  final TextView autoTabHelp;
  final HoloSwitch autoTabEnabled;


  private Account account;
  private User merchant;
  private CardCaseMerchants merchants;
  private CardActions cardActions;

  private AutoTabControl(View containingView, TextView autoTabHelp, HoloSwitch autoTabEnabled,
      WifiManager wifiManager, ContinuousLocationMonitor locationMonitor,
      Authenticator authenticator, CardActions cardActions) {
    this.containingView = containingView;
    this.autoTabHelp = autoTabHelp;
    this.autoTabEnabled = autoTabEnabled;
    this.wifiManager = wifiManager;
    this.locationMonitor = locationMonitor;
    this.authenticator = authenticator;
    this.cardActions = cardActions;
  }

  public void onMerchantCard(User merchant, Account account) {
    this.merchant = merchant;
    this.account = account;
    updateLayout();
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    cardActions.setAutoTab(getContext(), isChecked, merchant, merchants);
  }

  public void updateLayout() {
    // The section stays hidden until cardsUpdated has supplied the merchant list and
    // onMerchantCard has supplied an account that can open tabs, and while the merchant is mobile.
    if (merchants != null && account != null && account.canOpenTab() && !merchant.isMobile()) {
      containingView.setVisibility(View.VISIBLE);

      // A card that isn't kept never counts as geofenced, so getMerchantCard is only asked for
      // merchants in the list.
      boolean cardIsKept = merchants.contains(merchant);
      boolean geofenceOn =
          cardIsKept && merchants.getMerchantCard(merchant).isGeofence();

      // On the first layout the state is set before this object is registered as listener, so that
      // first state isn't sent to setAutoTab.
      autoTabEnabled.setChecked(geofenceOn);
      autoTabEnabled.setOnCheckedChangeListener(this);

      boolean locationEnabled = hasAllLocationServicesEnabled();

      // A null authenticated user counts as a different user. Example: another user's merchant
      // with location off and auto tab off gives (true && false) || false, so the switch is
      // disabled.
      boolean isSameUser = authenticator.getUser() != null
          && merchant.getId().equals(authenticator.getUser().getId());
      // Disabled for the logged-in user's own merchant or without location services,
      // unless auto tab is already on so it can still be turned off.
      autoTabEnabled.setEnabled(((!isSameUser) && locationEnabled) || geofenceOn);

      // Help appears only when at least one of network location, GPS or Wi-Fi is off.
      if (!locationEnabled) {
        showHelpSection();
      } else {
        autoTabHelp.setVisibility(View.GONE);
      }
    } else {
      containingView.setVisibility(View.GONE);
    }
  }

  private void showHelpSection() {
    final int resId;
    final String s;
    // Wi-Fi is checked first. With both Wi-Fi and GPS off, the user is sent to Wi-Fi settings, and
    // location settings come up only once Wi-Fi is on.
    if (!wifiManager.isWifiEnabled()) {
      resId = R.string.auto_tab_wifi_services;
      s = Settings.ACTION_WIFI_SETTINGS;
    } else {
      resId = R.string.auto_tab_location_services;
      s = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    }

    autoTabHelp.setVisibility(View.VISIBLE);
    autoTabHelp.setText(resId);
    autoTabHelp.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(s);
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the settings screen from this task when the
        // task is reset.
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
      }
    });
  }

  private Context getContext() {
    return containingView.getContext();
  }

  /**
   * All three must be on. One that is off makes updateLayout show help.
   */
  private boolean hasAllLocationServicesEnabled() {
    return locationMonitor.isNetworkEnabled()
        && locationMonitor.isGpsEnabled()
        && wifiManager.isWifiEnabled();
  }

  public void cardsUpdated(CardCaseMerchants merchants) {
    this.merchants = merchants;
    updateLayout();
  }

  /**
   * Services come in by field injection, and create pairs them with the views the caller supplies.
   */
  public static class Factory {
    @Inject private WifiManager wifiManager;
    @Inject private ContinuousLocationMonitor locationMonitor;
    @Inject private Authenticator authenticator;
    @Inject private CardActions cardActions;

    public AutoTabControl create(View containingView, TextView autoTabHelp, HoloSwitch autoTabEnabled) {
      return new AutoTabControl(containingView, autoTabHelp, autoTabEnabled, wifiManager, locationMonitor, authenticator, cardActions);
    }
  }
}
