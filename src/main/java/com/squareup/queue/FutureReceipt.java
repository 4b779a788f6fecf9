/*
 * Serializable holder of a customer's receipt choices, kept until a payment id exists. Capture
 * calls enqueue after a successful capture to turn these choices into queued receipt tasks. At
 * most one email task and one SMS task are added, and a decline is queued only when neither is.
 */
package com.squareup.queue;

import com.squareup.logging.SquareLog;

import java.io.Serializable;

/**
 * Receipt instructions that are turned into receipt tasks once the payment ID is known.
 */
public class FutureReceipt implements Serializable {
  private static final long serialVersionUID = 0L;

  private final String email;
  private final String emailId;
  private final String phone;
  private final String phoneId;
  private final boolean receiptDeclined;

  public FutureReceipt(String email, String emailId, String phone, String phoneId,
      boolean receiptDeclined) {
    this.email = email;
    this.emailId = emailId;
    this.phone = phone;
    this.phoneId = phoneId;
    this.receiptDeclined = receiptDeclined;
  }

  /**
   * For example, with email and phoneId set and phone null, this adds an EmailReceipt and an
   * SmsReceiptById, two tasks in all.
   */
  public void enqueue(TaskQueue queue, String paymentId) {
    boolean doAtLeastOneThing = false;
    // An address or number takes precedence over its id.
    if (email != null) {
      queue.add(new EmailReceipt(paymentId, email));
      doAtLeastOneThing = true;
    } else if (emailId != null) {
      queue.add(new EmailReceiptById(paymentId, emailId));
      doAtLeastOneThing = true;
    }

    if (phone != null) {
      queue.add(new SmsReceipt(paymentId, phone));
      doAtLeastOneThing = true;
    } else if (phoneId != null) {
      queue.add(new SmsReceiptById(paymentId, phoneId));
      doAtLeastOneThing = true;
    }

    // receiptDeclined is ignored whenever an email or SMS task was added.
    if (!doAtLeastOneThing) {
      if (receiptDeclined) {
        queue.add(new DeclineReceipt(paymentId));
      } else {
        // With all four fields null and no decline, nothing is queued and the case is only logged.
        SquareLog.error("We weren't told what to do with the receipt.");
      }
    }
  }

  @Override public String toString() {
    return "FutureReceipt{"
        + "emailAddress='" + email + '\''
        + ", emailId='" + emailId + '\''
        + ", phone='" + phone + '\''
        + ", phoneId='" + phoneId + '\''
        + ", receiptDeclined=" + receiptDeclined
        + '}';
  }
}
