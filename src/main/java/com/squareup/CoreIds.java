/*
 * Distinct request codes that let an activity result be matched to its camera, gallery or IAA
 * request.
 */
package com.squareup;

/** Request codes for activity results. */
public interface CoreIds {
  public static final int SQUARE_IMAGE_CAMERA_REQUEST = 1;

  public static final int SQUARE_IMAGE_GALLERY_REQUEST = 2;

  public static final int IAA_CONFIRM_INFORMATION = 10;

  public static final int IAA_EDIT_SHIPPING_ADDRESS = 11;
}
