package com.squareup.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.squareup.logging.SquareLog;

/**
 * Binds to a service while started and exposes the service's {@link IBinder}.
 */
public class ServiceLifecyclePlugin<B extends IBinder> extends DefaultLifecyclePlugin {
  /**
   * Used both to build the bind intent and in the log lines.
   */
  private final Class<? extends Service> serviceClass;

  private final ServiceConnection serviceConnection;
  private final Context context;

  // Set and cleared by the connection callbacks.
  // When non-null, represents the service's current binder.
  private B binder;

  public ServiceLifecyclePlugin(final Context c, final Class<? extends Service> serviceClass,
      final Class<B> binderClass, final Bound<B> bound) {
    this.context = c;
    this.serviceClass = serviceClass;
    serviceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        SquareLog.debug("Service connected: %s", serviceClass);
        // The cast throws ClassCastException if the service returns a binder of another type.
        binder = binderClass.cast(service);
        // bound may be null, and then callers must poll getBinder().
        if (bound != null) {
          bound.onBinderChanged(binder);
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        SquareLog.debug("Service disconnected: %s", serviceClass);
        // Clearing the binder here makes getBinder() return null while the service is
        // disconnected, until it connects again.
        binder = null;
        if (bound != null) {
          bound.onBinderChanged(null);
        }
      }
    };
  }

  @Override public void onStart() {
    // BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
    // onServiceConnected, not during this call.
    context.bindService(new Intent(context, serviceClass), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override public void onStop() {
    // Must pair with the bind in onStart, because unbindService on a connection that is not bound
    // throws IllegalArgumentException. The binder field is cleared here and the listener told.
    context.unbindService(serviceConnection);
    serviceConnection.onServiceDisconnected(new ComponentName(context, serviceClass));
  }

  /**
   * Returns null before the first connection and after any disconnect.
   */
  public B getBinder() {
    return binder;
  }

  public interface Bound<B> {
    void onBinderChanged(B binder);
  }
}
