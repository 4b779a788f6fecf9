/*
 * Picks, once per process, an implementation of the view layer-type call that matches the running
 * Android API level. On level 14 and above it forwards to View.setLayerType; below that it does
 * nothing. Callers reach the chosen instance through backport().
 */
package com.squareup.ui;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

/**
 * View "backport" of the API methods to old Android versions.
 */
public class Backport {
  private Backport() {
  }

  public static Api backport() {
    return Holder.api;
  }

  public static final int LAYER_TYPE_NONE = 0;
  public static final int LAYER_TYPE_SOFTWARE = 1;
  public static final int LAYER_TYPE_HARDWARE = 2;

  public static interface Api {
    public void setLayerType(View view, int layerType, Paint p);
  }

  private static class Holder {
    /**
     * The nested holder delays this choice until backport() first touches Holder, relying on lazy,
     * thread-safe class initialization.
     */
    static final Api api = (Build.VERSION.SDK_INT >= 14) ? new IcsApi() : new LegacyApi();
  }

  private static class LegacyApi implements Api {
    @Override public void setLayerType(View view, int layerType, Paint p) {
      // no op
    }
  }

  private static class IcsApi implements Api {
    IcsApi() {
    }

    @Override public void setLayerType(View view, int layerType, Paint p) {
      view.setLayerType(layerType, p);
    }
  }
}
