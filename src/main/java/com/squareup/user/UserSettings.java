/*
 * Scopes string settings to one user: each get and delete passes straight to a
 * DefaultSettingsFactory built on that user's directory under the data directory.
 */
package com.squareup.user;

import com.squareup.persistent.Persistent;
import com.squareup.settings.DefaultSettingsFactory;
import com.squareup.settings.SettingsFactory;

/**
 * An instance of {@link SettingsFactory} specific for a user.
 */
public class UserSettings implements SettingsFactory {

  private DefaultSettingsFactory delegate;

  /**
   * Each new instance calls Users.getUserDirectory, so that directory step runs once per
   * constructed settings object.
   */
  UserSettings(String userId) {
    delegate = new DefaultSettingsFactory(Users.getUserDirectory(userId));
  }

  @Override public Persistent<String> getStringSetting(String settingName) {
    return delegate.getStringSetting(settingName);
  }

  @Override public void deleteStringSetting(String setting) {
    delegate.deleteStringSetting(setting);
  }

  public static UserSettings forUser(String userId) {
    return new UserSettings(userId);
  }

}
