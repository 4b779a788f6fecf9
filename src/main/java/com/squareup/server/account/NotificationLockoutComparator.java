/*
 * Orders notifications so lock-out ones come before the rest.
 */
package com.squareup.server.account;

import java.util.Comparator;

public class NotificationLockoutComparator implements Comparator<Notification> {

  /**
   * Returns -1 or 1 only when exactly one of the two locks out; two of the same kind compare as 0,
   * which leaves their order to the sort.
   */
  @Override
  public int compare(Notification n1, Notification n2) {
    if (n1.isLockOut() && !n2.isLockOut()) {
      return -1;
    }
    if (n2.isLockOut() && !n1.isLockOut()) {
      return 1;
    }
    return 0;
  }
}
