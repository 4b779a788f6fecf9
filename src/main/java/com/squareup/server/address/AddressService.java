/*
 * Looks up a postal code through the {code} path segment and replies to the callback with a
 * PostalCodeResponse.
 */
package com.squareup.server.address;

import com.google.inject.name.Named;

import retrofit.core.Callback;
import retrofit.http.GET;

public interface AddressService {
  @GET("postal-code/{code}")
  void lookUp(@Named("code") String postalCode, Callback<PostalCodeResponse> callback);
}
