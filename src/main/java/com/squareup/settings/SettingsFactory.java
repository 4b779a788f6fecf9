package com.squareup.settings;

import com.squareup.persistent.Persistent;

/**
 * System for creating very simple settings.
 */
public interface SettingsFactory {
  /**
   * Return a setting implemented by writing a String to a file.
   */
  public Persistent<String> getStringSetting(String setting);

  /**
   * Deletion of the named setting file.
   */
  public void deleteStringSetting(String setting);
}
