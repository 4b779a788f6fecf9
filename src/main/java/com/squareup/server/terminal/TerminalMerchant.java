/*
 * Describes a merchant looked up by pay-me id, with its numeric id, name, images and card color.
 * Every instance is constructed as a successful response.
 */
package com.squareup.server.terminal;

import com.squareup.server.Images;
import com.squareup.server.SimpleResponse;

import java.io.Serializable;

/**
 * PayMe ID-specific response for the merchants/status API endpoint.
 */
public class TerminalMerchant extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 0L;
  /**
   * Returned by getImages in place of a missing image, so callers get a non-null Images object.
   */
  private static final Images EMPTY_IMAGES = new Images(null, null, null, null);

  private final int id;
  private final String pay_me_id;
  private final String name;
  private final Images image;
  private final String card_color;

  /**
   * Private no-argument form with a zero id and null fields.
   */
  private TerminalMerchant() {
    this(0, null, null, null, null);
  }

  public TerminalMerchant(int id, String payMeId, String name, Images images, String cardColor) {
    super(true);
    this.id = id;
    pay_me_id = payMeId;
    this.name = name;
    this.image = images;
    this.card_color = cardColor;
  }

  public int getId() {
    return id;
  }

  public String getPayMeId() {
    return pay_me_id;
  }

  public String getName() {
    return name;
  }

  public Images getImages() {
    return image != null ? image : EMPTY_IMAGES;
  }

  public String getCardColor() {
    return card_color;
  }
}
