package com.squareup.server.shipping;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;

/**
 * Extension of a {@link SimpleResponse} that adds information about any
 * errors in a user's update submission.
 */
public class UpdateAddressResponse extends SimpleResponse {

  /** For gson only. */
  @SuppressWarnings("unused") private UpdateAddressResponse() {
    // Starts as a failure with no errors until gson fills the fields.
    this(false, null, null, null);
  }

  public UpdateAddressResponse(boolean success, String title, String message,
      Error[] validationErrors) {
    super(success, title, message);
    this.errors = validationErrors;
  }

  private final Error[] errors;

  /**
   * May be null when the server sent no errors.
   */
  public Error[] getErrors() {
    return errors;
  }

  /**
   * A POJO containing information about an error in an attempt to change one
   * of the shipping address's {@link ShippingAddress} fields.
   */
  public final static class Error implements Serializable {
    private static final long serialVersionUID = 1L;

    /** For gson only. */
    @SuppressWarnings("unused") private Error() {
      this(null, null);
    }

    public Error(String fieldName, String message) {
      this.field_name = fieldName;
      this.message = message;
    }

    private final String field_name;
    private final String message;

    /**
     * Null when the server's field name matches no FieldName constant.
     */
    public FieldName getFieldName() {
      return FieldName.fromJson(field_name);
    }

    public String getMessage() {
      return message;
    }
  }

  /** An enum representing a {@link ShippingAddress} field. */
  public enum FieldName {
    NAME("name"),
    STREET_1("street1"),
    STREET_2("street2"),
    CITY("city"),
    STATE("state"),
    POSTAL_CODE("postal_code");

    /**
     * Must equal the server's field key exactly, since matching is case-sensitive.
     */
    private final String jsonString;

    private FieldName(String jsonString) {
      this.jsonString = jsonString;
    }

    /**
     * Returns null, not a default, for unknown or null names. Callers must check for it.
     */
    public static FieldName fromJson(String fieldName) {
      for (FieldName potential : values()) {
        if (potential.jsonString.equals(fieldName)) {
          return potential;
        }
      }

      return null;
    }
  }
}
