/*
 * Declares the bank-account calls. add posts an account name, type, routing number and account
 * number and gets back a plain SimpleResponse, while status fetches a BankAccountsStatus; both
 * report through callbacks.
 */
package com.squareup.server.bankaccounts;

import com.google.inject.name.Named;
import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;
import retrofit.http.GET;
import retrofit.http.POST;

public interface BankAccountsService {
  @POST("bank-accounts/add")
  void add(@Named("account_name") String accountName,
      @Named("account_type") String accountType,
      @Named("routing_number") String routingNumber,
      @Named("account_number") String accountNumber,
      Callback<SimpleResponse> callback);

  @GET("bank-accounts/status")
  void status(Callback<BankAccountsStatus> callback);
}
