/*
 * Guice module that exposes Android platform objects for injection. It provides system services as
 * singletons fetched from the application context on first use, the application context itself,
 * package metadata, the files directory and a cached thread pool. It also provides network and
 * telephony descriptors and a MainThread that posts to a Handler on the main looper. Requests for
 * an Executor resolve to the single ExecutorService.
 */
package com.squareup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.squareup.common.DeviceDiscoveryImpl;
import com.squareup.common.Labeled;
import com.squareup.common.NetworkTypeResolver;
import com.squareup.common.ThreadFactories;
import com.squareup.logging.SquareLog;
import com.squareup.settings.Connectivity;
import com.squareup.settings.NetworkOperator;
import com.squareup.settings.NetworkType;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.core.MainThread;

public class AndroidModule extends AbstractModule {

  private final Context appContext;

  public AndroidModule(Context appContext) {
    this.appContext = appContext;
  }

  @Override protected void configure() {
    // Injecting an Executor yields the same singleton cached pool as ExecutorService.
    bind(Executor.class).to(ExecutorService.class);

    // Each service is looked up lazily through bindSystemService and then kept as a singleton.
    bindSystemService(AlarmManager.class, Context.ALARM_SERVICE);
    bindSystemService(AudioManager.class, Context.AUDIO_SERVICE);
    bindSystemService(ConnectivityManager.class, Context.CONNECTIVITY_SERVICE);
    bindSystemService(InputMethodManager.class, Context.INPUT_METHOD_SERVICE);
    bindSystemService(LocationManager.class, Context.LOCATION_SERVICE);
    bindSystemService(NotificationManager.class, Context.NOTIFICATION_SERVICE);
    bindSystemService(SensorManager.class, Context.SENSOR_SERVICE);
    bindSystemService(TelephonyManager.class, Context.TELEPHONY_SERVICE);
    bindSystemService(WindowManager.class, Context.WINDOW_SERVICE);
    bindSystemService(Vibrator.class, Context.VIBRATOR_SERVICE);
  }

  @Provides @Singleton
  MainThread provideMainThread() {
    return new AndroidMainThread();
  }

  @Provides @Data
  File provideFilesDirectory(@Application Context context) {
    return context.getFilesDir();
  }

  @Provides @Singleton
  ExecutorService provideExecutorService() {
    // A cached pool creates threads on demand and reuses idle ones, so the number of threads is
    // not bounded.
    return Executors.newCachedThreadPool(ThreadFactories.named("SquareExecutor"));
  }

  @Provides @Application Context provideContext() {
    return appContext;
  }

  @Provides ContentResolver provideContentResolver(@Application Context context) {
    return context.getContentResolver();
  }

  @Provides PackageManager providePackageManager(@Application Context context) {
    return context.getPackageManager();
  }

  @Provides Resources provideResources(@Application Context context) {
    return context.getResources();
  }

  @Provides @Application PackageInfo providePackageInfo(@Application Context context) {
    try {
      // The app's own package is always installed, so NameNotFoundException is treated as
      // impossible and rethrown as AssertionError.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  @Provides @TelephonyIdentifier String provideTelephonyIdentifier(TelephonyManager tm) {
    return tm.getDeviceId();
  }

  @Provides @VersionName String provideVersionName(@Application PackageInfo packageInfo) {
    return packageInfo.versionName;
  }

  @Provides @VersionCode int provideVersionCode(@Application PackageInfo packageInfo) {
    return packageInfo.versionCode;
  }

  @Provides @NetworkOperator String provideNetworkOperator(TelephonyManager manager) {
    // CDMA phones always get null. For others, the operator name is read and normalized below.
    if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
      return null;
    }

    // Ask for the operator name if the device isn't a CDMA phone
    String operator = manager.getNetworkOperatorName();

    // An empty name becomes null, so "" and a missing name look the same to injectees.
    if (operator == null || operator.length() <= 0) {
      operator = null;
    }

    return operator;
  }

  @Provides @NetworkType String provideNetworkType(NetworkTypeResolver telephony) {
    String networkType = telephony.getNetworkTypeName();
    if (networkType == null) {
      networkType = null;
    }

    return networkType;
  }

  @Provides @Connectivity String provideNetworkConnectivity(ConnectivityManager connectivityManager) {
    // No active network gives null.
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null) {
      String typeName = networkInfo.getTypeName();
      if (typeName != null) {
        // The type name is lowercased, for example "WIFI" becomes "wifi".
        return typeName.toLowerCase();
      }
    }

    return null;
  }

  @Provides
  @Singleton
  Labeled provideDiscovery(@Application Context context) {
    // One DeviceDiscoveryImpl is shared, built from the application context.
    return new DeviceDiscoveryImpl(context);
  }

  private static class AndroidMainThread implements MainThread {
    /**
     * Runnables posted to this handler run on the main thread, whichever thread posts them.
     */
    private final Looper looper = Looper.getMainLooper();
    private final Handler handler = new Handler(looper);

    @Override public void execute(Runnable r) {
      handler.post(r);
    }

    @Override public void executeDelayed(Runnable r, long delayMs) {
      SquareLog.debug("AndroidMainThread.executeDelayed");
      // Uses uptime, which does not advance during deep sleep. A delay of 500 runs the runnable
      // 500 ms of uptime after now.
      handler.postAtTime(r, SystemClock.uptimeMillis() + delayMs);
    }

    @Override public void executeSynchronously(final Runnable runnable) {
      // Are we on the main thread?
      if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
        // Off the main thread, the runnable is posted and the caller blocks until it has finished.
        final CountDownLatch latch = new CountDownLatch(1);
        execute(new Runnable() {
          @Override public void run() {
            try {
              runnable.run();
            } finally {
              // Counted down in finally, so the waiting caller wakes even if the runnable throws.
              latch.countDown();
            }
          }
        });

        // An interrupt does not end the wait. The loop keeps waiting until the latch opens.
        while (true) {
          try {
            latch.await();
            break;
          } catch (InterruptedException e) {
            // Ignore.
          }
        }
      } else {
        // On the main thread the runnable runs inline, because posting it and then blocking would
        // wait on the thread's own queue forever.
        runnable.run();
      }
    }

    @Override public void cancel(Runnable r) {
      // Removes any pending posts of this exact runnable instance.
      handler.removeCallbacks(r);
    }
  }

  private <T> void bindSystemService(final Class<T> type, final String name) {
    // The provider's context field is filled by injection with the @Application context before get
    // is called.
    bind(type).toProvider(new Provider<T>() {
      @Inject @Application Context context;
      @Override public T get() {
        // type.cast throws ClassCastException if the returned service is not of the bound type. A
        // null service passes through as null.
        return type.cast(context.getSystemService(name));
      }
    }).in(Scopes.SINGLETON);
  }
}
