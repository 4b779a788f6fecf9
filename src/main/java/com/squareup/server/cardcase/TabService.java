/*
 * Declares the HTTP calls for tabs, stored payment sources, the merchant directory and merchant
 * cards as an annotated Retrofit interface with no body of its own. Each method names a verb and
 * path, each @Named argument supplies the request field or path segment of that name, and the
 * result arrives asynchronously through the trailing Callback typed with the expected response.
 * Several methods share one path and differ only in fixed query values or in which fields they
 * send, so the method chosen decides what the server is asked to do.
 */
package com.squareup.server.cardcase;

import com.google.inject.name.Named;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;

import retrofit.core.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.QueryParam;
import retrofit.http.QueryParams;
import retrofit.http.SingleEntity;

public interface TabService {

  /**
   * Same GET as retrieveOpenCustomerTabs; only the fixed as=customer query value differs, so this
   * asks for tabs from the customer side.
   */
  @GET("tabs")
  @QueryParam(name = "as", value = "customer")
  void retrieveOpenTabs(Callback<TabList> callback);

  /**
   * Sends as=merchant, giving the merchant's view of the same tabs resource.
   */
  @GET("tabs")
  @QueryParam(name = "as", value = "merchant")
  void retrieveOpenCustomerTabs(Callback<TabList> callback);

  @GET("tabs/{id}")
  void tabStatus(@Named("id") String tabId, Callback<Tab> callback);

  @POST("tabs/open")
  void openTab(@Named("merchant_id") String merchantId, @Named("auto_tab") boolean autoTab,
      Callback<OpenTabResponse> callback);

  /**
   * This overload sends only the id plus fixed use_tab_amount=true and variable_capture=true; the
   * overload below sends explicit amounts instead.
   */
  @POST("tabs/close")
  @QueryParams({ @QueryParam(name = "use_tab_amount", value = "true"),
      @QueryParam(name = "variable_capture", value = "true") })
  void closeTab(@Named("id") String tabId, Callback<CloseTabResponse> callback);

  /**
   * Amounts are integer cents, and itemizations goes as an already-serialized string, so the
   * caller must encode it before calling.
   */
  @POST("tabs/close")
  void closeTab(@Named("id") String tabId, @Named("amount_cents") int amount,
      @Named("subtotal_amount_cents") int subtotal, @Named("tax_cents") int tax,
      @Named("variable_capture") boolean variableCapture, @Named("itemizations") String itemizations,
      Callback<CloseTabResponse> callback);

  @POST("tabs/update")
  void updateTab(@Named("id") String tabId, @Named("amount_cents") int amount,
      @Named("adjusted_amount_cents") int adjustedAmount, Callback<SimpleResponse> callback);

  @POST("tabs/update")
  void updateTab(@Named("id") String tabId, @Named("amount_cents") int amount,
      @Named("adjusted_amount_cents") int adjustedAmount,
      @Named("itemizations") String itemizations, Callback<SimpleResponse> callback);

  /**
   * Posts to the same tabs/update path as updateTab, but with tip fields in place of amounts.
   */
  @POST("tabs/update")
  void sendTip(@Named("id") String tabId, @Named("tip_amount_cents") int tipAmount,
      @Named("tip_amount_currency") String currency, Callback<SimpleResponse> callback);

  @POST("payment-sources/create")
  void createPaymentSource(@Named("pan") String pan, @Named("security_code") String securityCode,
      @Named("expiration_date") String expirationDate, @Named("postal_code") String postalCode,
      Callback<PaymentSourceResponse> callback);

  @GET("directory/merchants/views/home")
  void merchantsHomeView(@Named("limit") int limit, @Named("curated_limit") int curatedLimit,
      Callback<DirectoryMerchantsResponse> callback);

  @GET("directory/merchants/relevant")
  void searchRelevant(@Named("limit") int limit, @Named("q") String query,
      Callback<DirectoryMerchantsResponse> callback);

  /**
   * box and q narrow the map query; the reply type here differs from the other directory calls.
   */
  @GET("directory/merchants/views/map")
  public void merchantsMapView(@Named("box") String box, @Named("q") String query,
      @Named("limit") int limit, Callback<ExploreMerchantsResponse> callback);

  @DELETE("payment-sources/{id}")
  void removePaymentSource(@Named("id") String id, Callback<SimpleResponse> callback);

  @GET("merchants/{id}")
  void merchantStatus(@Named("id") String id, Callback<User> callback);

  @GET("directory/merchants/entity/{token}")
  void merchantStatusByToken(@Named("token") String token,
      Callback<MerchantEntityResponse> callback);

  @POST("password/deliver")
  void forgotPassword(@Named("email") String email, Callback<ForgotPasswordResponse> callback);

  @GET("card-case/merchants")
  void getMerchantCardUsers(Callback<DirectoryMerchantsResponse> callback);

  @GET("card-case/merchant-cards")
  void getMerchantCards(Callback<MerchantCardsResponse> callback);

  @PUT("card-case/merchant-cards/{id}")
  void putMerchantCard(@SingleEntity SingleServerCard singleServerCard, @Named("id") String id,
      Callback<SingleServerCard> callback);

  @DELETE("card-case/merchant-cards/{id}")
  void deleteMerchantCard(@Named("id") String id, Callback<SingleServerCard> callback);
}
