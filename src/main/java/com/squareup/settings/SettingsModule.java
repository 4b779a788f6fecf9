/*
 * Guice module that binds string settings, each a Persistent<String> fetched from a
 * SettingsFactory under a fixed key. Per-user settings come from a factory built for the logged-in
 * user id and are unscoped, so each injection asks that factory again. Device settings come from
 * one singleton factory rooted at the data directory, and each of those settings is itself a
 * singleton.
 */
package com.squareup.settings;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.squareup.Data;
import com.squareup.LoggedIn;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.user.UserSettings;

import java.io.File;

public class SettingsModule extends AbstractModule {
  @Override protected void configure() {
    // Guice fills PersistentFileFactory's static injection points when the injector is created,
    // before any setting file is built.
    requestStaticInjection(PersistentFileFactory.class);
  }

  @Provides @LoggedIn SettingsFactory provideUserSettingsFactory(@LoggedIn String userId) {
    return UserSettings.forUser(userId);
  }

  @Provides @LastCapturePaymentId Persistent<String> provideLastCapturePaymentId(
      @LoggedIn SettingsFactory factory) {
    return factory.getStringSetting("last-capture-payment-id");
  }

  @Provides @LastCashPaymentId Persistent<String> provideLastCashPaymentId(
      @LoggedIn SettingsFactory factory) {
    return factory.getStringSetting("last-cash-payment-id");
  }

  @Provides @LastAuthKey Persistent<String> provideLastAuthUniqueKey(@LoggedIn SettingsFactory factory) {
    return factory.getStringSetting("last-authorization-unique-key");
  }

  /**
   * One shared factory for the data directory, so the device id, name and installation id settings
   * all come from the same instance.
   */
  @Provides @Singleton @DeviceSettings SettingsFactory provideSettingsFactory(@Data File dataDirectory) {
    return new DefaultSettingsFactory(dataDirectory);
  }

  @Provides @Singleton @DeviceId Persistent<String> getDeviceId(@DeviceSettings SettingsFactory factory) {
    return factory.getStringSetting("device-id");
  }

  @Provides @Singleton @DeviceName Persistent<String> getDeviceName(@DeviceSettings SettingsFactory factory) {
    return factory.getStringSetting("device-name");
  }

  @Provides @Singleton @InstallationId Persistent<String> getInstallationId(@DeviceSettings SettingsFactory factory) {
    return factory.getStringSetting("installation-id");
  }
}
