/*
 * Holds a customer's name, photo URL and email and phone contacts from a payment authorization,
 * and decides at construction whether an automatic receipt may go by email or by SMS. Builder maps
 * the server's autoSendReceipt string to at most one request: "email" asks for email, "phone" for
 * SMS, and anything else for neither. sendReceipt is the one mutable field and stays false until
 * set.
 */
package com.squareup;

import com.squareup.logging.SquareLog;
import com.squareup.server.payment.Authorization;
import com.squareup.util.Strings;

public class Payer {

  private final Obfuscated email;
  private final Obfuscated phone;
  private final String photoUrl;
  private final boolean autoSendEmail;
  private final boolean autoSendSms;
  private final String name;
  private boolean sendReceipt;

  Payer(String name, Obfuscated email, Obfuscated phone, String photoUrl,
        boolean requestAutoReceiptEmail, boolean requestAutoReceiptSms) {
    this.name = name;
    this.email = email;
    this.phone = phone;
    this.photoUrl = photoUrl;
    // Each auto-send flag depends only on its own request and contact, so a missing phone id never
    // blocks an email receipt.
    autoSendEmail = canAutoSend(requestAutoReceiptEmail, email);
    autoSendSms = canAutoSend(requestAutoReceiptSms, phone);
    SquareLog.debug("Photo URL: " + photoUrl);
  }

  private boolean canAutoSend(boolean requested, Obfuscated obfuscated) {
    boolean canSend = false;
    if (requested) {
      // A request is honoured only when the matching contact carries an id; for example "email"
      // with a null email id leaves autoSendEmail false and logs a warning.
      if (obfuscated.getId() != null) {
        canSend = true;
      } else {
        SquareLog.warning("Requested automatic receipt without ID.");
      }
    }
    return canSend;
  }

  public Obfuscated getEmail() {
    return email;
  }

  public String getPhotoUrl() {
    return photoUrl;
  }

  public void setSendReceipt(boolean sendReceipt) {
    this.sendReceipt = sendReceipt;
  }

  public Obfuscated getPhone() {
    return phone;
  }

  public boolean isSendReceipt() {
    return sendReceipt;
  }

  public boolean isAutoSendEmail() {
    return autoSendEmail;
  }

  public String getName() {
    return name;
  }

  public boolean isAutoSendSms() {
    return autoSendSms;
  }

  public boolean hasPhotoUrl() {
    return !Strings.isBlank(photoUrl);
  }

  public static class Builder {

    public Payer buildFrom(Authorization.Payer payerResponse) {
      return new Payer(payerResponse.getName(),
          new Obfuscated(payerResponse.getEmailId(), payerResponse.getObfuscatedEmail()),
          new Obfuscated(payerResponse.getPhoneId(), payerResponse.getObfuscatedPhone()),
          payerResponse.getPhotoUrl(),
          "email".equals(payerResponse.getAutoSendReceipt()),
          "phone".equals(payerResponse.getAutoSendReceipt()));
    }
  }
}
