/*
 * Describes two fee schedules, cp and cnp, each a discount in basis points plus a fixed
 * interchange in cents. FeesResponse always creates the container, and each Fees starts at -1 for
 * both values until real ones are given.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;

public class FeesResponse extends SimpleResponse {
  public static class FeesContainer {
    final Fees cp;
    final Fees cnp;

    public FeesContainer() {
      cp = new Fees();
      cnp = new Fees();
    }
  }
  public final FeesContainer fees;

  public FeesResponse() {
    this.fees = new FeesContainer();
  }

  public Fees getCnp() {
    return fees.cnp;
  }

  public Fees getCp() {
    return fees.cp;
  }

  public static class Fees implements Serializable {
    private static final long serialVersionUID = 0x1;

    final int discount_basis_points;
    final int interchange_cents;
    /**
     * Caches toString's result; the fee fields are final, so once built the text stays valid, and
     * volatile makes a value set by one thread visible to others.
     */
    private volatile String string;

    public Fees() {
      this(-1, -1);
    }

    public Fees(int points, int cents) {
      this.discount_basis_points = points;
      this.interchange_cents = cents;
    }

    public int getPoints() {
      return discount_basis_points;
    }

    public int getCents() {
      return interchange_cents;
    }

    /**
     * Built once: an interchange part only when it is nonzero, then the basis points as a
     * percentage with two decimals. For 15 cents and 250 points: "15¢ + " then 250/100 = 2, "."
     * and 250%100 = 50, giving "15¢ + 2.50%"; 5 points gives "0.05%".
     */
    @Override public String toString() {
      if (string == null) {
        StringBuilder sb = new StringBuilder();
        if (interchange_cents != 0) {
          sb.append(interchange_cents).append("¢ + ");
        }
        sb.append(discount_basis_points / 100).append(".");
        int fraction = discount_basis_points % 100;
        // Two decimal places, e.g. 205 basis points -> "2.05".
        if (fraction >= 0 && fraction < 10) {
          sb.append('0');
        }
        sb.append(fraction).append("%");
        string = sb.toString();
      }
      return string;
    }
  }
}
