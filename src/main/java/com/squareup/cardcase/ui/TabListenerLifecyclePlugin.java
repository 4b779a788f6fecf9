/*
 * Service lifecycle plugin that keeps one TabListener registered with TabMonitorService while the
 * host is resumed. The listener is added when a binder arrives and on resume, and removed on
 * pause. It also exposes open-tab lookups that return null while no binder is available.
 */
package com.squareup.cardcase.ui;

import android.content.Context;

import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabListener;
import com.squareup.tab.TabMonitorService;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.ui.ServiceLifecyclePlugin;

/**
 * Manages binding to TabMonitorService and attaching a TabListener.
 */
public class TabListenerLifecyclePlugin extends ServiceLifecyclePlugin<TabMonitorServiceBinder> {

  private final TabListener listener;

  public TabListenerLifecyclePlugin(Context context, final TabListener listener){
    // The default bound callback adds the listener whenever the binder changes. It uses the static
    // helper because the constructor's this() call cannot refer to the instance.
    this(context, listener, new ServiceLifecyclePlugin.Bound<TabMonitorServiceBinder>() {
      @Override public void onBinderChanged(TabMonitorServiceBinder binder) {
        attachListener(binder, listener);
      }
    });
  }

  public TabListenerLifecyclePlugin(Context context, TabListener listener, Bound<TabMonitorServiceBinder> bindingListener) {
    super(context, TabMonitorService.class, TabMonitorServiceBinder.class, bindingListener);
    this.listener = listener;
  }

  /**
   * Adding is skipped while no binder is bound, so the listener is only attached once one arrives.
   */
  @Override public void onResume() {
    attachListener(getBinder());
  }

  @Override public void onPause() {
    detachListener(getBinder());
  }

  /**
   * Returns null until a binder is bound.
   */
  public Tab getOpenTabForMerchant(User m) {
    TabMonitorServiceBinder binder = getBinder();
    return (binder != null) ? binder.getOpenTabForMerchant(m) : null;
  }

  public Tab getOpenTabForMerchantId(String merchantId) {
    TabMonitorServiceBinder binder = getBinder();
    return (binder != null) ? binder.getOpenTabForMerchantId(merchantId) : null;
  }

  private void detachListener(TabMonitorServiceBinder binder) {
    if (binder != null) {
      binder.removeListener(listener);
    }
  }

  private void attachListener(TabMonitorServiceBinder binder) {
    attachListener(binder, listener);
  }

  /**
   * Does nothing for a null binder, so callers may pass the binder of an unbound service.
   */
  static void attachListener(TabMonitorServiceBinder binder, TabListener listener) {
    if (binder != null) {
      binder.addListener(listener);
    }
  }
}
