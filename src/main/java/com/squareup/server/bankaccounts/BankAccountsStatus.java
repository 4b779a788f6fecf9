/*
 * Holds a bank-account status reply. The server's status text is kept raw and converted to the
 * Status enum each time getBankAccountStatus is called, while getRawState returns the untouched
 * text.
 */
package com.squareup.server.bankaccounts;

import com.squareup.server.SimpleResponse;

public class BankAccountsStatus extends SimpleResponse {
  public enum Status {
    CREATED("no_application"),
    DEPOSITS_PENDING("deposits_pending"),
    DEPOSITS_SENT("deposits_sent"),
    VERIFIED_WITH_DEPOSITS_PENDING("verified_with_deposits_pending"),
    VERIFIED("verified"),
    FAILED("failed"),
    NONE("none"),
    UNRECOGNIZED("<unrecognized>");

    private final String jsonString;

    private Status(String jsonString) {
      this.jsonString = jsonString;
    }

    public String getJsonString() {
      return jsonString;
    }

    /**
     * Unlike ActivationStatus.State, this lookup is public. Null or unmatched text yields
     * UNRECOGNIZED, and "no_application" yields CREATED.
     */
    public static Status fromJsonString(String jsonString) {
      for (Status state : values()) {
        if (state.jsonString.equals(jsonString)) {
          return state;
        }
      }
      return UNRECOGNIZED;
    }
  }

  private final String bank_account_status;

  public BankAccountsStatus() {
    this(false, null, null, Status.UNRECOGNIZED);
  }

  public BankAccountsStatus(boolean success, String title, String message, Status status) {
    super(success, title, message);
    // A null status throws here, because its JSON text is read.
    this.bank_account_status = status.getJsonString();
  }

  public Status getBankAccountStatus() {
    return Status.fromJsonString(bank_account_status);
  }

  /** Get the status string received from the server. */
  public String getRawState() {
    return bank_account_status;
  }
}
