/*
 * Lets code that holds a User expose it without exposing its owner.
 */
package com.squareup.server;

public interface HasUser {
  User getUser();
}
