package com.squareup;

/** Types of media used to pay for items. */
public enum PaymentType {
  /** A transaction made using cash. */
  CASH,

  /** A transaction made using card. */
  CARD
}
