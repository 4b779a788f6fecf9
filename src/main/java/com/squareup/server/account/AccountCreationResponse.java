/*
 * Carries the result of an account-creation request: the success, title and message from
 * SimpleResponse, plus a duplicate flag and the feature switches granted to the new account. The
 * public no-arg constructor leaves it unsuccessful, not a duplicate and with no features, and
 * mock() fills in a response for tests.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;

public class AccountCreationResponse extends SimpleResponse {
  boolean duplicate;
  AccountStatusResponse.Features features;

  public AccountCreationResponse() {
    this(false, null, null, false, null);
  }

  private AccountCreationResponse(boolean success, String title, String message, boolean duplicate,
      AccountStatusResponse.Features features) {
    super(success, title, message);
    this.duplicate = duplicate;
    this.features = features;
  }

  /**
   * Copies seven of the Features flags from its arguments and leaves the rest false; the title is
   * always null.
   */
  public static AccountCreationResponse mock(boolean success, String message, boolean duplicate,
      boolean paymentCards, boolean sms, boolean variableCapture, boolean urlApi,
      boolean squarePay, boolean activatePostSignup, boolean activateInApp) {
    AccountStatusResponse.Features features = new AccountStatusResponse.Features();
    features.payment_cards = paymentCards;
    features.sms = sms;
    features.variable_capture = variableCapture;
    features.url_api = urlApi;
    features.square_pay = squarePay;
    features.activate_post_signup = activatePostSignup;
    features.activate_in_app = activateInApp;
    return new AccountCreationResponse(success, null, message, duplicate, features);
  }

  /**
   * Only this flag is exposed; features has no getter here.
   */
  public boolean isDuplicate() {
    return duplicate;
  }
}
