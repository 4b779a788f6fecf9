/*
 * Builds the label once from Views.getGeneralizedScreenSize and the display's densityDpi, joined
 * by '-' and ending in 'dpi'; later configuration changes do not alter it.
 */
package com.squareup.common;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.ui.Views;

/**
 * Labels the device by its screen size bucket and density, e.g. "normal-240dpi", for the end of
 * the User-Agent. The label is worked out once, when this is built.
 */
public class DeviceDiscoveryImpl implements Labeled {
  private final String label;

  public DeviceDiscoveryImpl(Context context) {
    Resources resources = context.getResources();
    label = Views.getGeneralizedScreenSize(resources) + "-"
        + resources.getDisplayMetrics().densityDpi + "dpi";
  }

  @Override public String getLabel() {
    return label;
  }
}
