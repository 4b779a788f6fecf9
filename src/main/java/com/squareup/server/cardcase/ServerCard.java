/*
 * The serializable card record: an id, a merchant id and a geofence flag that defaults to false. A
 * card can be empty, built from just an id, or copied field by field from a MerchantCard.
 * Afterwards only the geofence flag has a setter. equals and hashCode use all three fields.
 */
package com.squareup.server.cardcase;

import java.io.Serializable;

/** The JSON representation of a MerchantCard. */
public class ServerCard implements Serializable {
  protected boolean geofence = false;
  protected final String id;
  protected String merchant_id;

  public ServerCard() {
    // The id is final, so an empty card keeps a null id unless deserialization sets it.
    this.id = null;
  }

  /**
   * Copies the three shared fields and drops the MerchantCard's user; merchant must not be null.
   */
  public ServerCard(MerchantCard merchant) {
    geofence = merchant.geofence;
    id = merchant.getId();
    merchant_id = merchant.merchant_id;
  }

  public ServerCard(String id) {
    this.id = id;
  }

  public boolean isGeofence() {
    return geofence;
  }

  public void setGeofence(boolean geofence) {
    this.geofence = geofence;
  }

  public String getId() {
    return id;
  }

  public String getMerchantId() {
    return merchant_id;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact class, so a ServerCard never equals a MerchantCard.
    if (o == null || getClass() != o.getClass()) return false;

    ServerCard that = (ServerCard) o;

    if (geofence != that.geofence) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    //noinspection RedundantIfStatement
    if (merchant_id != null ? !merchant_id.equals(that.merchant_id) : that.merchant_id != null)
      return false;

    return true;
  }

  @Override public int hashCode() {
    // Combines geofence, id and merchant id in that order with the factor 31. The same three
    // fields feed equals, so equal cards give equal hashes.
    int result = geofence ? 1 : 0;
    result = 31 * result + (id != null ? id.hashCode() : 0);
    result = 31 * result + (merchant_id != null ? merchant_id.hashCode() : 0);
    return result;
  }
}
