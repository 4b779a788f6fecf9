/*
 * Wires Card Case's Guice bindings. It maps core interfaces to their Card Case implementations and
 * binds the geofence components built by CardCaseApp as fixed instances. It also provides
 * per-request values read from the Authenticator and the app's string resources.
 */
package com.squareup.cardcase;

import android.content.res.Resources;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.squareup.Authenticator;
import com.squareup.FlurryApiKey;
import com.squareup.LoggedIn;
import com.squareup.MapsApiKey;
import com.squareup.UserAgentId;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.geofences.CardsGeofences;
import com.squareup.cardcase.handler.IntentInterceptor;
import com.squareup.cardcase.handler.LauncherMerchantHandler;
import com.squareup.cardcase.handler.URLMerchantHandler;
import com.squareup.cardcase.ui.CardCaseCoreWorkflow;
import com.squareup.cardcase.ui.HoloDarkKeyboard;
import com.squareup.cardcase.ui.PayHomeAction;
import com.squareup.core.location.alarm.GeofenceAlarm;
import com.squareup.core.location.geofences.Geofences;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;
import com.squareup.health.DefaultHealthMonitor;
import com.squareup.health.HealthMonitor;
import com.squareup.http.GzipBinding;
import com.squareup.image.BitmapCacheFactory;
import com.squareup.server.User;
import com.squareup.tab.TabNotifications;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.HomeAction;
import com.squareup.ui.Keyboard;

import java.util.Arrays;
import java.util.List;

/**
 * Dependency injection module for card case.
 */
public class CardCaseModule extends AbstractModule {
  private GeofenceLocationMonitor geofenceLocationMonitor;
  private CardsGeofences geofences;
  private GeofenceAlarm geofenceAlarm;

  /**
   * Takes the instances CardCaseApp built outside Guice; configure binds them as-is, so every
   * injection of these types receives these same objects.
   */
  public CardCaseModule(GeofenceLocationMonitor geofenceLocationMonitor, CardsGeofences cardsGeofences,
                        GeofenceAlarm geofenceAlarm) {
    this.geofenceLocationMonitor = geofenceLocationMonitor;
    this.geofences = cardsGeofences;
    this.geofenceAlarm = geofenceAlarm;
  }

  @Override protected void configure() {
    bind(Authenticator.class).to(CardCaseAuthenticator.class);
    bind(Keyboard.Texture.class).to(HoloDarkKeyboard.class);
    bind(CoreWorkflow.class).to(CardCaseCoreWorkflow.class);
    bind(CardSyncManager.class).to(NetworkCardSyncManager.class);
    // Eager, so the lifecycle object is created when the injector is built instead of on first
    // request.
    bind(CardCaseApp.Lifecycle.class).asEagerSingleton();
    bind(Startup.class).to(CardsStartup.class);
    bind(BitmapCacheFactory.class).to(CardCaseBitmaps.class);
    bind(HealthMonitor.class).to(DefaultHealthMonitor.class).in(Singleton.class);
    // Geofences and CardsGeofences both resolve to the one CardsGeofences instance, so code asking
    // for either type sees the same state.
    bind(Geofences.class).toInstance(geofences);
    bind(CardsGeofences.class).toInstance(geofences);
    bind(GeofenceLocationMonitor.class).toInstance(geofenceLocationMonitor);
    bind(GeofenceAlarm.class).toInstance(geofenceAlarm);

    requestStaticInjection(Keyboard.class);
  }

  /**
   * Singleton list in a fixed order: launcher handler, URL handler, then tab notifications; code
   * iterating it sees them in that order.
   */
  @Provides @Singleton List<IntentInterceptor> providerMerchantHandlers(
      LauncherMerchantHandler launcherMerchantHandler, URLMerchantHandler urlMerchantHandler,
      TabNotifications tabNotifications) {
    return Arrays.<IntentInterceptor>asList(launcherMerchantHandler, urlMerchantHandler, tabNotifications);
  }

  @Provides HomeAction provideHomeAction() {
    return new PayHomeAction();
  }

  /**
   * Unscoped, so each injection reads the authenticator's current user; it yields null when no one
   * is logged in.
   */
  @Provides @LoggedIn String provideLoggedInId(Authenticator authenticator) {
    User user = authenticator.getUser();
    return user != null ? user.getId() : null;
  }

  @Provides @GzipBinding String provideSessionId(Authenticator authenticator) {
    return authenticator.getSessionId();
  }

  /**
   * Also unscoped and null when signed out; the value is whatever user the authenticator holds at
   * injection time.
   */
  @Provides User provideUser(Authenticator authenticator) {
    return authenticator.getUser();
  }

  /**
   * The identifier and API keys below are read from string resources through the injected
   * Resources.
   */
  @Provides @UserAgentId String provideUserAgentId(Resources r) {
    return r.getString(R.string.user_agent_identifier);
  }

  @Provides @MapsApiKey String provideMapsApiKey(Resources r) {
    return r.getString(R.string.maps_api_key);
  }

  @Provides @FlurryApiKey String provideFlurryApiKey(Resources r) {
    return r.getString(R.string.flurry_api_key);
  }
}
