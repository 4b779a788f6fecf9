/*
 * Holds a payment outcome (payment id, reference id and error messages) and hands it back to the
 * caller. It travels either as Intent extras, which from reads back, or as query parameters on a
 * callback URL. The errors list is never null, since each constructor stores either an empty list
 * or an unmodifiable copy.
 */
package com.squareup.terminal;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the data object that gets passed back to the register client.
 */
public class Response {

  private final String paymentId;

  private final String referenceId;

  private final List<String> errors;

  private static final String PAYMENT_ID = "paymentId";
  private static final String REFERENCE_ID = "referenceId";
  private static final String ERRORS = "errors";

  private Response(String paymentId, String referenceId, List<String> errors) {
    this.paymentId = paymentId;
    this.referenceId = referenceId;
    // Copying before wrapping keeps later changes to the caller's list from showing here, and null
    // becomes an empty list.
    this.errors =
        errors == null ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<String>(errors));

  }

  public Response(String paymentId, String referenceId) {
    this.paymentId = paymentId;
    this.referenceId = referenceId;
    this.errors = Collections.<String>emptyList();
  }

  /**
   * Failure form: the payment id is left null.
   */
  public Response(String referenceId, List<String> errors) {
    this(null, referenceId, errors);
  }

  public String paymentId() {
    return paymentId;
  }

  public String referenceId() {
    return referenceId;
  }

  public List<String> errors() {
    return errors;
  }

  public Intent toIntent() {
    Intent rtn = new Intent();
    rtn.putExtra(PAYMENT_ID, paymentId);
    rtn.putExtra(REFERENCE_ID, referenceId);
    // Errors travel as a String array; an empty list gives a zero-length array, which from turns
    // back into an empty list.
    rtn.putExtra(ERRORS, errors.toArray(new String[errors.size()]));
    return rtn;
  }

  public static final String PARAM_ERRORS = "square_errors=";
  public static final String PARAM_STATUS = "square_status=";
  public static final String PARAM_REFERENCE_ID = "square_reference_id=";
  public static final String PARAM_PAYMENT_ID = "square_payment_id=";

  public static final String STATUS_ERROR = "error";
  public static final String STATUS_SUCCESSFUL = "successful";
  public static final String STATUS_CANCELLED = "cancelled";

  public String toCallbackUrl(String callbackUrl, boolean canceled) {
    if (callbackUrl == null) return null;
    StringBuilder rtn = new StringBuilder(callbackUrl);
    boolean hasErrors = !errors().isEmpty();
    // Cancellation takes precedence over errors, and errors take precedence over success.
    String status = canceled ? STATUS_CANCELLED
        : hasErrors ? STATUS_ERROR : STATUS_SUCCESSFUL;
    rtn.append(callbackUrl.indexOf('?') > -1 ? '&' : '?')
        .append(PARAM_STATUS)
        .append(status);
    // Values other than the errors are appended without encoding, so they must already be valid in a URL.
    if (referenceId() != null) {
      rtn.append('&')
          .append(PARAM_REFERENCE_ID)
          .append(referenceId());
    }
    // A cancelled result carries only the status and reference id.
    if (!canceled) {
      if (hasErrors) {
        rtn.append('&')
            .append(PARAM_ERRORS)
            .append(Uri.encode(errorsAsString(errors())));
      } else {
        rtn.append('&')
            .append(PARAM_PAYMENT_ID)
            .append(paymentId());
      }
    }
    return rtn.toString();
  }

  private static String errorsAsString(List<String> errors) {
    StringBuilder rtn = new StringBuilder();
    for (String e : errors) {
      // ["a", "b"] becomes "a, b", and an empty list gives "".
      if (rtn.length() > 0) rtn.append(", ");
      rtn.append(e);
    }
    return rtn.toString();
  }

  public static Response from(Intent data) {
    if (data == null) {
      throw new NullPointerException("data");
    }

    String paymentId = data.getStringExtra(PAYMENT_ID);
    String referenceId = data.getStringExtra(REFERENCE_ID);
    // A missing errors extra yields null, which the private constructor turns into an empty list.
    String[] errors = data.getStringArrayExtra(ERRORS);

    return new Response(paymentId, referenceId, errors == null ? null : Arrays.asList(errors));
  }
}
