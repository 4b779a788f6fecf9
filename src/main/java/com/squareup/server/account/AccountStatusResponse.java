/*
 * Holds the account snapshot the server returns for a status call: user, limits, feature flags,
 * notifications, incentives, payment sources, preferences, onboarding alert thresholds, bank
 * account status and delegation. The getters for notifications, payment sources, incentives,
 * preferences and onboarding alerts never return null; they fall back to shared empty or default
 * instances. The bank status is kept as its JSON string and turned back into an enum on each read.
 * The mock() overloads chain into one builder that assembles a test response with a fixed user,
 * limits, card and optional notifications and incentive.
 */
package com.squareup.server.account;

import com.squareup.server.Images;
import com.squareup.server.LatLong;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.bankaccounts.BankAccountsStatus;
import com.squareup.util.Times;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AccountStatusResponse extends SimpleResponse {

  /**
   * Shared fallbacks returned by the getters below, so every caller of a null field gets the same
   * instance.
   */
  private static final PaymentSource[] EMPTY_PAYMENT_SOURCES = new PaymentSource[0];
  private static final Incentive[] EMPTY_INCENTIVES = new Incentive[0];
  private static final Preferences DEFAULT_PREFERENCES = new Preferences();

  private static final int SWIPE_FAILURES_BEFORE_INITIAL_ALERT_DEFAULT = 2;
  /**
   * A secondary alert only after 10000 swipe failures; the initial alert comes after 2.
   */
  private static final int SWIPE_FAILURES_BEFORE_SECONDARY_ALERT_DEFAULT = 10000;
  private static final OnboardingAlerts EMPTY_ONBOARDING_ALERTS = new OnboardingAlerts();
  User user;
  Limits limits;
  Incentive[] incentives;
  Features features;
  Notification[] notifications;
  OnboardingAlerts onboarding_alerts;
  private final String contact_support_phone_number;
  PaymentSource[] payment_sources;
  private final Preferences preferences;
  private final String bank_account_status;
  public static class OnboardingAlerts {
    public int swipe_failures_before_initial_alert = SWIPE_FAILURES_BEFORE_INITIAL_ALERT_DEFAULT;
    public int swipe_failures_before_secondary_alert = SWIPE_FAILURES_BEFORE_SECONDARY_ALERT_DEFAULT;
  }

  Delegation delegation;
  public static class Delegation {
    private final String to;
    private final String app_id;

    public Delegation() {
      this(null, null);
    }

    public Delegation(String to, String appId) {
      this.to = to;
      this.app_id = appId;
    }
  }

  public static class Limits {
    public int transaction_max_cents;
    public int transaction_min_cents;
  }

  public static class Features {
    public boolean use_debug_menu;
    public boolean payment_cards;
    public boolean sms;
    public boolean variable_capture;
    public boolean url_api;
    public boolean square_pay;
    public boolean open_tabs;
    public boolean background_capture;
    public boolean close_tabs_immediately;
    public boolean be_tab_merchant;
    public boolean activate_post_signup;
    public boolean activate_in_app;
    public boolean use_android_iaa;
    public boolean bank_link_post_signup_android;
    public boolean bank_link_in_app_android;
    public boolean use_wallet;
    public boolean skip_signatures_for_small_payments;
  }

  public AccountStatusResponse() {
    this(false, null, null, null, null, null, null, null, null, null, null, null);
  }

  public AccountStatusResponse(boolean success, String title, String message, User user,
      Limits limits, Features features, OnboardingAlerts onboardingAlerts,
      String contactSupportPhoneNumber, PaymentSource[] paymentSources, Preferences preferences,
      BankAccountsStatus.Status bankAccountStatus, Delegation delegation) {
    super(success, title, message);
    this.user = user;
    this.limits = limits;
    this.features = features;
    onboarding_alerts = onboardingAlerts;
    contact_support_phone_number = contactSupportPhoneNumber;
    payment_sources = paymentSources;
    this.preferences = preferences;
    // Stored as its JSON string; getBankAccountStatus converts it back with fromJsonString.
    bank_account_status = bankAccountStatus == null ? null : bankAccountStatus.getJsonString();
    this.delegation = delegation;
  }

  /**
   * Shortest overload: no images, no notifications, no lockout and, through the next overload, no
   * incentive.
   */
  public static AccountStatusResponse mock(String userName, String statusMessage,
      String supportPhone, boolean acceptsCards, boolean activateInApp, boolean usesWallet) {
    return AccountStatusResponse
        .mock(userName, null, statusMessage, supportPhone, acceptsCards, activateInApp, usesWallet,
            false, false);
  }

  public static AccountStatusResponse mock(String userName, Images images, String statusMessage,
      String supportPhone, boolean acceptsCards, boolean activateInApp, boolean usesWallet,
      boolean includeNotifications, boolean hasLockOut) {
    return AccountStatusResponse
        .mock(userName, images, statusMessage, supportPhone, acceptsCards, activateInApp,
            usesWallet, includeNotifications, hasLockOut, false);
  }

  /**
   * Builds the full mock; the user id is "Mock " plus the name, and the email is that id at a
   * fixed example domain.
   */
  public static AccountStatusResponse mock(String userName, Images images, String statusMessage,
      String supportPhone, boolean acceptsCards, boolean activateInApp, boolean usesWallet,
      boolean includeNotifications, boolean hasLockOut, boolean hasIncentive) {
    String id = "Mock " + userName;
    // With no images the user gets an empty string rather than null as its image.
    String largestImage = images != null ? images.largestAvailable() : "";
    User user = new User(id, userName, largestImage, images, "", null, "", id + "@company.example",
        true);

    Limits limits = new Limits();
    // No upper limit on transaction size; the minimum is 100 cents.
    limits.transaction_max_cents = Integer.MAX_VALUE;
    limits.transaction_min_cents = 100;

    Features features = new Features();
    features.payment_cards = acceptsCards;
    features.activate_in_app = activateInApp;
    features.use_wallet = usesWallet;
    features.open_tabs = true;

    OnboardingAlerts onboardingAlerts = new OnboardingAlerts();
    onboardingAlerts.swipe_failures_before_initial_alert =
        SWIPE_FAILURES_BEFORE_INITIAL_ALERT_DEFAULT;
    onboardingAlerts.swipe_failures_before_secondary_alert =
        SWIPE_FAILURES_BEFORE_SECONDARY_ALERT_DEFAULT;

    // One active card source, suffix "2112", linked by a mock merchant and marked IN_APP.
    PaymentSource[] sources = {
      new PaymentSource("id1", "card", "2112", "amex", true, "",
        new User("linker", "Linky McOneSwipe", null, null, null,
            new LatLong(43.0, 43.0), "0066ff", "", false),
        PaymentSource.Origin.IN_APP)
    };

    // Random ids keep each mock notification distinct across calls.
    String id1 = "" + Math.random();
    String id2 = "" + Math.random();
    // Preferences is null, so getPreferences on this mock returns the shared default with every
    // field null.
    AccountStatusResponse response = new AccountStatusResponse(true, null, statusMessage,
        user, limits, features, onboardingAlerts, supportPhone, sources, null /* preferences*/,
        null /* bankAccountStatus */, null /* delegation */);
    if (includeNotifications) {
      // Only the first notification has a button and can lock out; the second never does.
      response.notifications = new Notification[] {
        new Notification(id1, "Notice 1", "This is a notification with id " + id1,
            new Notification.Button("http://google.com", "Google it!"), hasLockOut),
        new Notification(id2, "Notice 2", "This is a notification with id " + id2, null, false)
      };
    }
    if (hasIncentive) {
      // The incentive expires four weeks from now: 1000 cents in USD, one-time use.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.WEEK_OF_YEAR, 4);
      Date next = cal.getTime();
      response.incentives = new Incentive[] {
          new Incentive(1000, "USD", Times.asIso8601(next), true)
      };
    }
    return response;
  }

  /**
   * Sorts the stored array in place so lock-out notifications come first, then returns that same
   * array; Arrays.sort on objects is stable, so the server's order is kept within each group. With
   * no notifications a new empty array is returned.
   */
  public Notification[] getNotifications() {
    final Notification[] ret;
    if (notifications != null) {
      Arrays.sort(notifications, new NotificationLockoutComparator());
      ret = notifications;
    } else {
      ret = new Notification[0];
    }
    return ret;
  }

  /**
   * Requires user to be set; the no-arg constructor leaves it null.
   */
  public String getEmail() {
    return user.getEmail();
  }

  public String getName() {
    return user.getName();
  }

  /**
   * Requires limits to be set.
   */
  public int getTransactionMinCents() {
    return limits.transaction_min_cents;
  }

  public BankAccountsStatus.Status getBankAccountStatus() {
    return BankAccountsStatus.Status.fromJsonString(bank_account_status);
  }

  public String getContactSupportPhoneNumber() {
    return contact_support_phone_number;
  }

  public User getUser() {
    return user;
  }

  public Features getFeatures() {
    return features;
  }

  /**
   * Any delegation object counts, even one whose to and app_id are null.
   */
  public boolean isDelegate() {
    return delegation != null;
  }

  public String getDelegateTo() {
    return delegation == null ? null : delegation.to;
  }

  public String getDelegateAppId() {
    return delegation == null ? null : delegation.app_id;
  }

  public OnboardingAlerts getOnboardingAlerts() {
    return onboarding_alerts != null ? onboarding_alerts : EMPTY_ONBOARDING_ALERTS;
  }

  public PaymentSource[] getPaymentSources() {
    return payment_sources != null ? payment_sources : EMPTY_PAYMENT_SOURCES;
  }

  public Incentive[] getIncentives() {
    return incentives != null ? incentives : EMPTY_INCENTIVES;
  }

  public Preferences getPreferences() {
    return preferences != null ? preferences : DEFAULT_PREFERENCES;
  }
}
