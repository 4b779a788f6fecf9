/*
 * Immutable holder for the data captured at signup, read by PerformSignup when creating the
 * account and logging in. It implements Serializable, so every field, including the TypedFile for
 * the merchant image, goes through Java serialization with it. The full name is derived once in
 * the constructor rather than on each request.
 */
package com.squareup.ui.signup;

import java.io.Serializable;

import retrofit.io.TypedFile;

/** Storage for captured signup info. Should be serializable, so cannot contain image drawables. */
public class SignupInfo implements Serializable {
  private static final long serialVersionUID = 0;

  private final String firstName;
  private final String lastName;
  private final String fullName;
  private final String email;
  private final String password;
  private final TypedFile merchantImage;
  private final String incentiveToken;

  public SignupInfo(String firstName, String lastName, String email, String password,
      TypedFile merchantImage, String incentiveToken) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.incentiveToken = incentiveToken;
    // Built by plain concatenation, so a null part becomes the text "null", e.g. "A" and null give
    // "A null", and an empty last name leaves a trailing space.
    this.fullName = firstName + " " + lastName;
    this.email = email;
    this.password = password;
    this.merchantImage = merchantImage;
  }

  public String getFullName() {
    return fullName;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }

  public TypedFile getMerchantImage() {
    return merchantImage;
  }

  public String getIncentiveToken() {
    return incentiveToken;
  }
}
