/*
 * Reply to an application or update request, adding per-field errors to SimpleResponse. Each Error
 * keeps the server's raw field name and message. getFieldName maps that name through the FieldName
 * enum and throws when no constant matches, so any new server field name needs a matching constant
 * here.
 */
package com.squareup.server.activation;

import com.squareup.server.SimpleResponse;
import com.squareup.util.Strings;

import java.io.Serializable;

public class ApplyResponse extends SimpleResponse {
  private final Error[] errors;

  @SuppressWarnings("UnusedDeclaration")
  private ApplyResponse() {
    this(false, null, null, null);
  }

  public ApplyResponse(boolean success, String title, String message, Error[] errors) {
    super(success, title, message);
    this.errors = errors;
  }

  public Error[] getErrors() {
    return errors;
  }

  public static final class Error implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String field_name;
    private final String message;

    @SuppressWarnings("UnusedDeclaration")
    private Error() {
      this(null, null);
    }

    public Error(String fieldName, String message) {
      this.field_name = fieldName;
      this.message = message;
    }

    /**
     * For example "ein" gives EIN, while an unknown "fax" throws with "Unknown server
     * 'field_name': 'fax', message: ...". A null or unknown name throws, and names that
     * Strings.isBlank accepts appear in the message as [empty string].
     */
    public FieldName getFieldName() {
      FieldName fieldName = FieldName.fromJson(field_name);
      if (fieldName == null) {
        final String string =
          Strings.isBlank(field_name) ? "[empty string]" : field_name;
        throw new IllegalArgumentException(String.format(
            "Unknown server 'field_name': '%s', message: %s", string, message));
      }
      return fieldName;
    }

    public String getMessage() {
      return message;
    }
  }

  public enum FieldName {
    FIRST_NAME("first_name"),
    LAST_NAME("last_name"),
    PHONE_NUMBER("phone_number"),
    STREET_1("street1"),
    STREET_2("street2"),
    CITY("city"),
    STATE("state"),
    POSTAL_CODE("postal_code"),
    CIRCA("circa"),
    SSN("ssn"),
    SSN_4("ssn_4"),
    BUSINESS_TYPE("business_type"),
    BUSINESS_NAME("business_name"),
    BUSINESS_PHONE_NUMBER("business_phone_number"),
    BUSINESS_STREET_1("business_street1"),
    BUSINESS_STREET_2("business_street2"),
    BUSINESS_CITY("business_city"),
    BUSINESS_STATE("business_state"),
    BUSINESS_POSTAL_CODE("business_postal_code"),
    EIN("ein");

    private final String jsonString;

    private FieldName(String jsonString) {
      this.jsonString = jsonString;
    }

    /**
     * Returns null instead of throwing when nothing matches, including for null input;
     * getFieldName turns that null into an exception.
     */
    public static FieldName fromJson(String fieldNameJson) {
      for (FieldName fieldName : values()) {
        if (fieldName.jsonString.equals(fieldNameJson)) {
          return fieldName;
        }
      }
      return null;
    }
  }
}
