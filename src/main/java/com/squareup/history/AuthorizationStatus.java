/*
 * Maps authorization statuses to and from their JSON strings. fromJson does a linear, exact,
 * case-sensitive match and returns UNKNOWN for anything else, including null or "PENDING" in upper
 * case.
 */
package com.squareup.history;

public enum AuthorizationStatus {
  PENDING("pending"),
  CAPTURED("captured"),
  REFUNDED("refunded"),
  UNKNOWN("<unknown>");

  private final String jsonString;

  AuthorizationStatus(String jsonString) {
    this.jsonString = jsonString;
  }

  public String toJson() {
    return jsonString;
  }

  public static AuthorizationStatus fromJson(String jsonString) {
    for (AuthorizationStatus status : AuthorizationStatus.values()) {
      if (status.jsonString.equals(jsonString)) return status;
    }
    // No status matches the given string.
    return UNKNOWN;
  }
}
