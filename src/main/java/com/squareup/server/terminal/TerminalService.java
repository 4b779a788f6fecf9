/*
 * Declares one asynchronous GET of merchants/status, sending the pay-me id as the pay_me_id
 * parameter.
 */
package com.squareup.server.terminal;

import com.google.inject.name.Named;

import retrofit.core.Callback;
import retrofit.http.GET;

public interface TerminalService {
  @GET("merchants/status")
  public void merchantStatus(@Named("pay_me_id") String payMeId, Callback<TerminalMerchant> cb);
}
