/*
 * Carries the activation resources reply: a shipping message and an array of NaicsData business
 * categories, added to the success, title and message fields of SimpleResponse. Each NaicsData
 * pairs a machine key with a human description. Its toString yields the description,
 * BY_DESCRIPTION orders entries by it, and two key checks pick out the individual and political
 * categories. mock builds a successful sample with five categories.
 */
package com.squareup.server.activation;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;
import java.util.Comparator;

public class ActivationResources extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 0L;

  private final String shipping_message;
  private final NaicsData[] naics_data;

  /**
   * Defaults to an unsuccessful reply with no title, message, shipping text or categories.
   */
  public ActivationResources() {
    this(false, null, null, null, null);
  }

  public ActivationResources(boolean success, String title, String message, String shipping_message, NaicsData[] naics_data) {
    super(success, title, message);
    this.shipping_message = shipping_message;
    this.naics_data = naics_data;
  }

  public String getShippingMessage() {
    return shipping_message;
  }

  /**
   * Returns the stored array itself, which may be null, so sorting it in place with BY_DESCRIPTION
   * changes this object's contents.
   */
  public NaicsData[] getNaicsData() {
    return naics_data;
  }

  public static ActivationResources mock() {
    final NaicsData[] naics = {
        new NaicsData("apparel_and_accessories", "Apparel & Accessories"),
        new NaicsData("art_dealers_and_galleries", "Art Dealers & Galleries"),
        new NaicsData("art_design_and_photography", "Art, Design, & Photography"),
        new NaicsData("beauty_and_barber", "Beauty & Barber"), new NaicsData("business_services",
        "Business Services")
    };
    return new ActivationResources(true, null, null, "Your reader will ship in 2 to 7 days.", naics);
  }

  public static final class NaicsData implements Serializable {
    private static final long serialVersionUID = 0L;

    private static final String INDIVIDUAL_KEY = "individual";
    private static final String POLITICAL_KEY = "political_organizations";

    /**
     * Orders entries by description using String.compareTo, so an upper-case letter sorts before a
     * lower-case one at the same position.
     */
    public static final Comparator<NaicsData> BY_DESCRIPTION = new Comparator<NaicsData>() {
      @Override public int compare(NaicsData lhs, NaicsData rhs) {
        return lhs.description.compareTo(rhs.description);
      }
    };

    private final String key;
    private final String description;

    public NaicsData() {
      this(null, null);
    }

    public NaicsData(String key, String description) {
      this.key = key;
      this.description = description;
    }

    @Override public String toString() {
      return description;
    }

    public String getKey() {
      return key;
    }

    /**
     * Comparing from the constant's side means a null key gives false instead of throwing.
     */
    public boolean isIndividual() {
      return INDIVIDUAL_KEY.equals(key);
    }

    public boolean isPolitical() {
      return POLITICAL_KEY.equals(key);
    }
  }
}
