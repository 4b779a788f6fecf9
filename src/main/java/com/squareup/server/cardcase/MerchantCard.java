/*
 * A ServerCard that also holds the merchant User it belongs to. A card made from a User gets a
 * random UUID as its id and takes the merchant id from that user. The package-private constructor
 * reuses a known id instead. equals and hashCode look at the geofence flag, id and merchant id,
 * never at user.
 */
package com.squareup.server.cardcase;

import com.squareup.server.HasUser;
import com.squareup.server.User;

import java.util.UUID;

public class MerchantCard extends ServerCard implements HasUser {
  /**
   * Left out of equality and the hash, so two cards with the same merchant and id match even if
   * one has no user attached.
   */
  User user;

  public MerchantCard() {
  }

  MerchantCard(String persistentId, String merchantId) {
    super(persistentId);
    this.merchant_id = merchantId;
  }

  public MerchantCard(User user) {
    // Each call makes a fresh random UUID string, so two cards built from the same user get
    // different ids and are not equal.
    super(UUID.randomUUID().toString());
    merchant_id = user.getId();
    this.user = user;
  }

  @Override public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  @Override public String toString() {
    return "MerchantCard{" +
        "geofence=" + geofence +
        ", id='" + id + '\'' +
        ", merchant_id='" + merchant_id + '\'' +
        ", user=" + user +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof means a MerchantCard never equals a plain ServerCard holding
    // the same fields.
    if (o == null || getClass() != o.getClass()) return false;

    MerchantCard entity = (MerchantCard) o;

    return (geofence == entity.geofence &&
        (id == null ? entity.id == null : id.equals(entity.id)) &&
        (merchant_id == null ? entity.merchant_id == null : merchant_id.equals(entity.merchant_id)));
  }

  @Override public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (merchant_id != null ? merchant_id.hashCode() : 0);
    result = 31 * result + (geofence ? 1 : 0);
    return result;
  }
}
