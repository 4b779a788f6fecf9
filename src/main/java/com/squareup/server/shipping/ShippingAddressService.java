/*
 * Declares the two shipping-address calls. status fetches the current address, and update posts
 * each address field under its wire name. Both deliver their results through a Callback instead of
 * returning them.
 */
package com.squareup.server.shipping;

import com.google.inject.name.Named;

import retrofit.core.Callback;
import retrofit.http.GET;
import retrofit.http.POST;

/** Services for dealing with shipping addresses. */
public interface ShippingAddressService {
  @GET("shipping-address/status") void status(Callback<ShippingAddressStatus> callback);

  @POST("shipping-address/update") void update(@Named("name")String name,
      @Named("street1")String street1, @Named("street2")String street2, @Named("city") String city,
      @Named("state") String state, @Named("postal_code") String postalCode,
      Callback<UpdateAddressResponse> callback);
}
