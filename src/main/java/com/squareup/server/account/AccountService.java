/*
 * Declares the account-related server calls: sign-up, login and logout, account status, preference
 * and profile updates, FAQ lookup and incentive advertising. Each method returns void and delivers
 * its typed response asynchronously through the Callback given as its last argument. The
 * annotation path names the endpoint, and the @Named strings name the fields sent with the
 * request. Three methods share the "account/update" endpoint, each sending a different subset of
 * fields: contact and address, name with image, or image alone. FaqResponse, LoginResponse,
 * AccountCreationResponse, AccountStatusResponse, Preferences and IncentiveAdvertisementAttributes
 * are the response types that come back.
 */
package com.squareup.server.account;

import com.google.inject.name.Named;
import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.io.TypedBytes;

public interface AccountService {

  /**
   * incentiveOfferToken is the same kind of value IncentiveAdvertisementAttributes returns from
   * shouldOfferIncentive.
   */
  @POST("account/create")
  void create(@Named("email") String email, @Named("password") String password,
      @Named("name") String name, @Named("profile_image") TypedBytes profileImage,
      @Named("incentive_offer_token") String incentiveOfferToken,
      Callback<AccountCreationResponse> callback);

  @GET("faq")
  void getFaq(@Named("product") String product, Callback<FaqResponse> callback);

  @POST("incentive-advertisement-attributes")
  void getIncentiveAdvertisementAttributes(
      Callback<IncentiveAdvertisementAttributes> callback);

  @POST("login")
  void logIn(@Named("email") String email, @Named("password") String password,
      Callback<LoginResponse> callback);

  /**
   * Accepts any callback of SimpleResponse or a supertype, so a general-purpose callback can be
   * reused here.
   */
  @POST("logout")
  void logOut(Callback<? super SimpleResponse> callback);

  @POST("account/report-out-of-band-reader")
  void reportOutOfBandReader(Callback<SimpleResponse> callback);

  /**
   * The custom percentages go out as one String, while Preferences holds them as a String array.
   */
  @POST("account/status/preferences")
  void setPreferences(@Named("tipping_enabled") boolean tippingEnabled,
      @Named("tipping_use_custom_percentages") boolean tippingUseCustomPercentages,
      @Named("tipping_custom_percentages") String tippingCustomPercentages,
      @Named("tax_enabled") boolean taxEnabled, @Named("tax_rate") String taxRate,
      @Named("skip_signature") boolean skipSignature, @Named("unique_key") String uniqueKey,
      Callback<Preferences> callback);

  @POST("account/status")
  void status(Callback<AccountStatusResponse> callback);

  @POST("account/update")
  void update(@Named("twitter") String twitter, @Named("phone_number") String phoneNumber,
      @Named("street1") String street1, @Named("street2") String street2,
      @Named("city") String city, @Named("state") String state,
      @Named("postal_code") String postalCode, Callback<SimpleResponse> status);

  @POST("account/update")
  void updateAccount(@Named("name") String name,
      @Named("profile_image") TypedBytes profileImage,
      Callback<SimpleResponse> callback);

  @POST("account/update")
  void updateProfileImage(@Named("profile_image") TypedBytes profileImage,
      Callback<SimpleResponse> callback);

}
