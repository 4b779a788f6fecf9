/*
 * Holds the server's reply to a card authorization: the success flag and error texts kept by
 * SimpleResponse, plus the authorization id and code, the capture ceiling in cents, the payer and
 * the tip options. All fields are final and set only through the full constructor; the no-argument
 * form yields an unsuccessful reply with every field null, zero or false. The nested Payer carries
 * the identity and contact ids that receipt calls can use, and mock builds canned instances.
 */
package com.squareup.server.payment;

import com.squareup.server.SimpleResponse;

import java.util.List;

public class Authorization extends SimpleResponse {
  private final String authorization_id;
  private final String authorization_code;
  private final int capture_max_cents;
  private final Payer payer;
  private final boolean signature_optional;
  private final List<TipOption> tipping_options;

  public Authorization() {
    this(false, null, null, null, null, null, 0, false, null);
  }

  public Authorization(boolean success, String error_title, String error_description,
      String authorization_id, String authorization_code, Payer payer, int capture_max_cents,
      boolean signature_optional, List<TipOption> tipOptions) {
    super(success, error_title, error_description);
    this.authorization_id = authorization_id;
    this.authorization_code = authorization_code;
    this.payer = payer;
    this.capture_max_cents = capture_max_cents;
    this.signature_optional = signature_optional;
    this.tipping_options = tipOptions;
  }

  public String getAuthorizationId() {
    return authorization_id;
  }

  public String getAuthorizationCode() {
    return authorization_code;
  }

  public int getCaptureMaxCents() {
    return capture_max_cents;
  }

  public Payer getPayer() {
    return payer;
  }

  public boolean isSignatureOptional() {
    return signature_optional;
  }

  /**
   * Returns the stored list itself, or null when none was given, as both mock and the no-argument
   * constructor do.
   */
  public List<TipOption> getTipOptions() {
    return tipping_options;
  }

  public static class Payer {
    private final String name;
    private final String obfuscated_email;
    private final String email_id;
    private final String obfuscated_phone;
    private final String phone_id;
    private final String payer_image_square200_url;
    private final String auto_send_receipt;

    public Payer() {
      this(null, null, null, null, null, null, null);
    }

    /**
     * payer_image_url is stored in payer_image_square200_url and read back through getPhotoUrl.
     */
    public Payer(String name, String obfuscated_email, String email_id, String obfuscated_phone,
        String phone_id, String payer_image_url, String auto_send_receipt) {
      this.name = name;
      this.obfuscated_email = obfuscated_email;
      this.email_id = email_id;
      this.obfuscated_phone = obfuscated_phone;
      this.phone_id = phone_id;
      this.payer_image_square200_url = payer_image_url;
      this.auto_send_receipt = auto_send_receipt;
    }

    public String getName() {
      return name;
    }

    public String getObfuscatedEmail() {
      return obfuscated_email;
    }

    public String getEmailId() {
      return email_id;
    }

    public String getObfuscatedPhone() {
      return obfuscated_phone;
    }

    public String getPhoneId() {
      return phone_id;
    }

    public String getPhotoUrl() {
      return payer_image_square200_url;
    }

    public String getAutoSendReceipt() {
      return auto_send_receipt;
    }
  }

  /**
   * Canned instance: authorizationId 42 gives id "42" and code "code42"; the payer gets the fixed
   * email id "email-id", signature is never optional and tip options are null.
   */
  public static Authorization mock(boolean success, int captureMaxCents,
      int authorizationId, String errorDesc, String payerName, String photoUrl) {
    Payer payer = new Payer(payerName, null, "email-id", null, null, photoUrl, null);
    return new Authorization(success, null, errorDesc, String.valueOf(authorizationId),
        "code" + authorizationId, payer, captureMaxCents, false, null);
  }
}
