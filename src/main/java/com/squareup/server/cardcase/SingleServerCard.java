/*
 * Wraps exactly one ServerCard with a success flag, and its getters forward to that card. The
 * no-arg constructor installs an empty card, so the getters do not hit a null entity before
 * deserialization. The MerchantCard constructor runs it first and then replaces that card with a
 * copy of the merchant card's fields. Equality and the hash come from the wrapped card alone.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;

/**
 * A trivial JSON => Model mapper for a single {@link ServerCard}.
 */
public class SingleServerCard extends SimpleResponse {
  ServerCard entity;

  public SingleServerCard() {
    super(true);
    entity = new ServerCard();
  }

  public SingleServerCard(MerchantCard merchant) {
    this();
    // this() has to run first, so the empty card it creates is replaced here right away.
    entity = new ServerCard(merchant);
  }

  public String getId() {
    return entity.getId();
  }

  public String getMerchantId() {
    return entity.getMerchantId();
  }

  public boolean isGeofence() {
    return entity.isGeofence();
  }

  @Override public String toString() {
    return "SingleServerCard{" +
        "entity=" + entity +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SingleServerCard that = (SingleServerCard) o;

    if (!entity.equals(that.entity)) return false;

    return true;
  }

  @Override public int hashCode() {
    return entity.hashCode();
  }
}
