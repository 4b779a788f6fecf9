/*
 * Declares the activation endpoints as Retrofit-style calls. Each method returns nothing and hands
 * the parsed reply to its Callback. A client reads the status, posts quiz answers, submits an
 * application, can supply more identity data, and fetches resources such as shipping text and
 * business categories.
 */
package com.squareup.server.activation;

import com.google.inject.name.Named;

import retrofit.core.Callback;
import retrofit.http.GET;
import retrofit.http.POST;

public interface ActivationService {
  @GET("activation/status") void status(Callback<ActivationStatus> callback);

  /**
   * The answers go as a single pre-built JSON string under the answers name, and the reply reports
   * whether the quiz timed out.
   */
  @POST("activation/answers") //
  void answers(@Named("answers") String json, Callback<AnswersResponse> callback);

  @POST("activation/apply") //
  void applyIndividual(//
      @Named("first_name") String firstName, //
      @Named("last_name") String lastName, //
      @Named("phone_number") String phoneNumber, //
      @Named("street1") String street1, //
      @Named("street2") String street2, //
      @Named("city") String city, //
      @Named("state") String state, //
      @Named("postal_code") String postalCode, //
      @Named("circa") String circa, //
      @Named("ssn_4") String SSN_4, //
      @Named("business_type") String businessType, //
      Callback<ApplyResponse> callback);

  /**
   * Shares the activation/apply path with applyIndividual but adds the business name and business
   * address fields. Both calls reply with an ApplyResponse, whose errors name fields by these same
   * keys.
   */
  @POST("activation/apply") //
  void applyBusiness(//
      @Named("first_name") String firstName, //
      @Named("last_name") String lastName, //
      @Named("phone_number") String phoneNumber, //
      @Named("street1") String street1, //
      @Named("street2") String street2, //
      @Named("city") String city, //
      @Named("state") String state, //
      @Named("postal_code") String postalCode, //
      @Named("circa") String circa, //
      @Named("ssn_4") String SSN_4, //
      @Named("business_type") String businessType, //
      @Named("business_name") String businessName, //
      @Named("business_street1") String businessStreet1, //
      @Named("business_street2") String businessStreet2, //
      @Named("business_city") String businessCity, //
      @Named("business_state") String businessState, //
      @Named("business_postal_code") String businessPostalCode, //
      Callback<ApplyResponse> callback);

  /**
   * Sends the ssn field, not the ssn_4 field of the apply calls, to a separate update path.
   */
  @POST("activation/update") //
  void applyMoreInfo(//
      @Named("circa") String circa, //
      @Named("ssn") String ssn, //
      Callback<ApplyResponse> callback);

  @GET("activation/resources") //
  void resources(Callback<ActivationResources> callback);
}
