/*
 * Queued task that sends a set of account details through AccountService: twitter handle, phone,
 * two street lines, city, state and zip.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.account.AccountService;

import retrofit.core.Callback;

public class UpdateAccount implements Task {
  private static final long serialVersionUID = 0;

  private final String twitter;
  private final String phone;
  private final String street1;
  private final String street2;
  private final String city;
  private final String state;
  private final String zip;

  /**
   * Transient, so it is not in the stored record. It has to be injected after deserialization
   * before execute.
   */
  @Inject private transient AccountService accountService;

  public UpdateAccount(String twitter, String phone, String street1, String street2, String city,
      String state, String zip) {
    // Field assignment order does not matter. The argument order of the constructor and of the
    // update call is what pairs each value with its field.
    this.city = city;
    this.phone = phone;
    this.state = state;
    this.street1 = street1;
    this.street2 = street2;
    this.twitter = twitter;
    this.zip = zip;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    // All seven values are passed as stored, nulls included, in the same order as the constructor
    // parameters.
    accountService.update(twitter, phone, street1, street2, city, state, zip, callback);
  }

  @Override public String toString() {
    // Prints every stored field in full, phone and address included.
    return "UpdateStatus{"
        + "twitter='"
        + twitter
        + '\''
        + ", phone='"
        + phone
        + '\''
        + ", street1='"
        + street1
        + '\''
        + ", street2='"
        + street2
        + '\''
        + ", city='"
        + city
        + '\''
        + ", state='"
        + state
        + '\''
        + ", zip='"
        + zip
        + '\''
        + '}';
  }
}
