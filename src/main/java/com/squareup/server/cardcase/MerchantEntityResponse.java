/*
 * Response whose single merchant User is read into the entity field and exposed through getUser;
 * nothing in this class sets that field.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;
import com.squareup.server.User;

import java.io.Serializable;

public class MerchantEntityResponse extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  private User entity;

  public User getUser() {
    return entity;
  }
}
